// Stand-in of the Paper API (org.bukkit.BanEntry), written from this plug-in's calls.
package org.bukkit;

import java.util.Date;

public interface BanEntry<T> {
    Date getCreated();
    Date getExpiration();
    String getReason();
    String getSource();
}
