// Stand-in of Bukkit's BlockBurnEvent, from this plug-in's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockBurnEvent extends BlockEvent implements Cancellable {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    /**
     * Stored but, unlike Bukkit, no getIgnitingBlock getter reads it.
     */
    private final Block ignitingBlock;

    public BlockBurnEvent(Block block, Block ignitingBlock) { super(block); this.ignitingBlock = ignitingBlock; }

}
