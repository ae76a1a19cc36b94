// Stand-in of Bukkit's PlayerBucketEvent, from this plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final Block block, blockClicked;
    private final BlockFace blockFace;
    private final Material bucket;

    /**
     * The itemInHand argument is dropped in this stub, whereas Bukkit keeps it as the item
     * returned by getItemStack.
     */
    public PlayerBucketEvent(Player who, Block block, Block blockClicked, BlockFace blockFace, Material bucket, ItemStack itemInHand) {
        super(who); this.block = block; this.blockClicked = blockClicked; this.blockFace = blockFace; this.bucket = bucket;
    }

    public Block getBlock() { return block; }
    public Block getBlockClicked() { return blockClicked; }
    public BlockFace getBlockFace() { return blockFace; }
}
