// Stand-in of Bukkit's PlayerTeleportEvent, from this plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to) { this(player, from, to, TeleportCause.PLUGIN); }
    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) { super(player, from, to); this.cause = cause; }

    public TeleportCause getCause() { return cause; }

    public enum TeleportCause { ENDER_PEARL, COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, SPECTATE, END_GATEWAY, CONSUMABLE_EFFECT, DISMOUNT, EXIT_BED, UNKNOWN }
}
