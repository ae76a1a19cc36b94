// Stand-in of the Paper API (org.bukkit.BanList), written from this plug-in's calls.
package org.bukkit;

import java.util.Date;
import java.util.Set;

public interface BanList<T> {
    @Deprecated
    BanEntry<T> getBanEntry(String target);
    @Deprecated
    BanEntry<T> addBan(String target, String reason, Date expires, String source);
    @Deprecated
    Set<BanEntry> getBanEntries();
    @Deprecated
    void pardon(String target);

    enum Type { NAME, IP, PROFILE, ADDRESS }
}
