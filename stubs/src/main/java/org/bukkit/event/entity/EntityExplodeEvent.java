// Stand-in of Bukkit's EntityExplodeEvent, from this plug-in's calls.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final Location location;
    private final List<Block> blocks;
    /**
     * Unlike Bukkit, no getYield or setYield reads or changes this.
     */
    private float yield;

    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks, float yield) { super(what); this.location = location; this.blocks = blocks; this.yield = yield; }

    public List<Block> blockList() { return blocks; }
    public Location getLocation() { return location; }
}
