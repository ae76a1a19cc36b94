// Stand-in of the Paper API (org.bukkit.Chunk), written from this plug-in's calls.
package org.bukkit;

import org.bukkit.block.Block;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Block getBlock(int x, int y, int z);
}
