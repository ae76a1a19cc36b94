// Stand-in of Bukkit's BlockExplodeEvent, from this plug-in's calls.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final List<Block> blocks;
    /**
     * Unlike Bukkit, no getYield or setYield reads or changes this.
     */
    private float yield;

    public BlockExplodeEvent(Block what, List<Block> blocks, float yield) { super(what); this.blocks = blocks; this.yield = yield; }

    public List<Block> blockList() { return blocks; }
}
