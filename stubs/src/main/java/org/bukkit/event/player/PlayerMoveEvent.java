// Stand-in of Bukkit's PlayerMoveEvent, from this plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private Location from, to;

    public PlayerMoveEvent(Player player, Location from, Location to) { super(player); this.from = from; this.to = to; }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    /**
     * Accepts any location, null included, in this stub, while Bukkit rejects a null location or
     * one with no world.
     */
    public void setTo(Location to) { this.to = to; }
}
