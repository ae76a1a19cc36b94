// Stand-in of Bukkit's BlockState (a snapshot of a block), from this plug-in's calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
    Block getBlock();
    Material getType();
    void setType(Material type);
    Location getLocation();
    World getWorld();
    int getX();
    int getY();
    int getZ();
    boolean update(boolean force, boolean applyPhysics);
    default boolean update(boolean force) { return update(force, true); }
    default boolean update() { return update(false, true); }
}
