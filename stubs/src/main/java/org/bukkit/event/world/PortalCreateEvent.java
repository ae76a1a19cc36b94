// Stand-in of Bukkit's PortalCreateEvent, from this plug-in's calls.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PortalCreateEvent extends WorldEvent implements Cancellable {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final List<BlockState> blocks;
    private final Entity entity;
    private final CreateReason reason;

    public PortalCreateEvent(List<BlockState> blocks, World world, CreateReason reason) { this(blocks, world, null, reason); }
    public PortalCreateEvent(List<BlockState> blocks, World world, Entity entity, CreateReason reason) { super(world); this.blocks = blocks; this.entity = entity; this.reason = reason; }

    public List<BlockState> getBlocks() { return blocks; }
    public Entity getEntity() { return entity; }
    public CreateReason getReason() { return reason; }

    public enum CreateReason { FIRE, NETHER_PAIR, END_PLATFORM }
}
