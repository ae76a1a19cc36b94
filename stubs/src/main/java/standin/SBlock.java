// Stand-in of a Paper block (org.bukkit.block.Block) and its snapshot (BlockState), over SWorld's block map.
package standin;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

record SBlock(SWorld world, int x, int y, int z) implements Block {
    static final class State implements BlockState {
        private final SBlock block;
        private Material type;

        State(SBlock block, Material type) { this.block = block; this.type = type; }

        @Override public Block getBlock() { return block; }
        @Override public Material getType() { return type; }
        @Override public void setType(Material t) { type = t; }
        @Override public Location getLocation() { return block.getLocation(); }
        @Override public World getWorld() { return block.world; }
        @Override public int getX() { return block.x; }
        @Override public int getY() { return block.y; }
        @Override public int getZ() { return block.z; }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (!force && block.getType() != type) return false;
            block.setType(type);
            return true;
        }
    }

    @Override public Material getType() { return world.type(x, y, z); }
    @Override public void setType(Material type) { world.set(x, y, z, type); }
    /**
     * The applyPhysics argument is ignored. In Paper, true also updates neighbouring blocks'
     * physics, which the block map here never does.
     */
    @Override public void setType(Material type, boolean applyPhysics) { setType(type); }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public BlockState getState() { return new State(this, getType()); }
    @Override public World getWorld() { return world; }
    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Block getRelative(int modX, int modY, int modZ) { return new SBlock(world, x + modX, y + modY, z + modZ); }
}
