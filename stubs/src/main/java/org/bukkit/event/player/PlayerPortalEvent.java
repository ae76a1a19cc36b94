// Stand-in of Bukkit's PlayerPortalEvent, from this plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerPortalEvent extends PlayerTeleportEvent {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }

    public PlayerPortalEvent(Player player, Location from, Location to) { super(player, from, to); }
    public PlayerPortalEvent(Player player, Location from, Location to, TeleportCause cause) { super(player, from, to, cause); }
}
