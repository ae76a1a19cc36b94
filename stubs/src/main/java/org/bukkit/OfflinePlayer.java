// Stand-in of the Paper API (org.bukkit.OfflinePlayer), written from this plug-in's calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator, AnimalTamer {
    boolean isOnline();
    String getName();
    UUID getUniqueId();
    Player getPlayer();
    boolean hasPlayedBefore();
    long getLastSeen();
}
