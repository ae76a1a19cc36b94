// Stand-in of Bukkit's Block, from this plug-in's calls.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    Location getLocation();
    BlockState getState();
    World getWorld();
    Chunk getChunk();
    int getX();
    int getY();
    int getZ();
    Block getRelative(int modX, int modY, int modZ);
    default Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    default boolean isEmpty() { return getType().isAir(); }
}
