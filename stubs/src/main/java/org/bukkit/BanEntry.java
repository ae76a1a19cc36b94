// Stand-in of the Paper API (org.bukkit.BanEntry), written from this plug-in's calls.
package org.bukkit;

import java.util.Date;

public interface BanEntry<T> {
    String getTarget();
    Date getCreated();
    Date getExpiration();
    void setExpiration(Date expiration);
    String getReason();
    void setReason(String reason);
    String getSource();
    void save();
    void remove();
}
