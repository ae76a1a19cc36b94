// Stand-in of Bukkit's PlayerRespawnEvent, from this plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private Location respawnLocation;
    private final boolean isBedSpawn;

    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation, boolean isBedSpawn) { super(respawnPlayer); this.respawnLocation = respawnLocation; this.isBedSpawn = isBedSpawn; }

    public Location getRespawnLocation() { return respawnLocation; }
    /**
     * Accepts any location, null included, in this stub, while Bukkit rejects a null location or
     * one with no world.
     */
    public void setRespawnLocation(Location respawnLocation) { this.respawnLocation = respawnLocation; }
    public boolean isBedSpawn() { return isBedSpawn; }
}
