// Stand-in of Bukkit's HangingPlaceEvent, from this plug-in's calls.
package org.bukkit.event.hanging;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class HangingPlaceEvent extends HangingEvent implements Cancellable {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final Player player;
    private final Block block;
    private final BlockFace blockFace;

    public HangingPlaceEvent(Hanging hanging, Player player, Block block, BlockFace blockFace) { super(hanging); this.player = player; this.block = block; this.blockFace = blockFace; }

    public Player getPlayer() { return player; }
    public Block getBlock() { return block; }
    public BlockFace getBlockFace() { return blockFace; }
}
