// Stand-in of Bukkit's BlockPlaceEvent, from this plug-in's calls.
package org.bukkit.event.block;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final BlockState replacedBlockState;
    private final Block placedAgainst;
    private final ItemStack itemInHand;
    private final Player player;
    private boolean canBuild;

    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand, Player thePlayer, boolean canBuild) {
        super(placedBlock);
        this.replacedBlockState = replacedBlockState; this.placedAgainst = placedAgainst; this.itemInHand = itemInHand; this.player = thePlayer; this.canBuild = canBuild;
    }

    public Player getPlayer() { return player; }
    public Block getBlockPlaced() { return getBlock(); }
    public BlockState getBlockReplacedState() { return replacedBlockState; }
    /**
     * Unlike Bukkit, no setBuild, getItemInHand or getBlockAgainst exists here, so canBuild stays
     * as constructed.
     */
    public boolean canBuild() { return canBuild; }
}
