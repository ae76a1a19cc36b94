// Stand-in of Bukkit's PlayerBucketFillEvent, from this plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerBucketFillEvent extends PlayerBucketEvent {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }

    public PlayerBucketFillEvent(Player who, Block block, Block blockClicked, BlockFace blockFace, Material bucket, ItemStack itemInHand) {
        super(who, block, blockClicked, blockFace, bucket, itemInHand);
    }
}
