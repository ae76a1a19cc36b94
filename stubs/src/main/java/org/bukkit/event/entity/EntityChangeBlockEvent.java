// Stand-in of Bukkit's EntityChangeBlockEvent, from this plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final Block block;
    private final Material to;

    /**
     * Bukkit takes BlockData here and derives getTo from it; this takes Material.
     */
    public EntityChangeBlockEvent(Entity what, Block block, Material to) { super(what); this.block = block; this.to = to; }

    public Block getBlock() { return block; }
    public Material getTo() { return to; }
}
