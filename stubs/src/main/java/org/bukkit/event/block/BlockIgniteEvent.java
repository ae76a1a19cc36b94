// Stand-in of Bukkit's BlockIgniteEvent, from this plug-in's calls.
package org.bukkit.event.block;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final IgniteCause cause;
    /**
     * Only getPlayer exposes this; Bukkit's getIgnitingEntity and getIgnitingBlock getters are
     * absent.
     */
    private final Entity ignitingEntity;
    private final Block ignitingBlock;

    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity, Block ignitingBlock) {
        super(theBlock); this.cause = cause; this.ignitingEntity = ignitingEntity; this.ignitingBlock = ignitingBlock;
    }

    public IgniteCause getCause() { return cause; }
    public Player getPlayer() { return ignitingEntity instanceof Player p ? p : null; }

    public enum IgniteCause { LAVA, FLINT_AND_STEEL, SPREAD, LIGHTNING, FIREBALL, ENDER_CRYSTAL, EXPLOSION, ARROW }
}
