package com.quavora.megaessentials.listeners;

import com.quavora.megaessentials.MegaEssentialsLite;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.PortalCreateEvent;

/**
 * Automatically attaches a persistent hologram when a portal is created
 * whose destination is a locked dimension — or when an already-existing
 * portal is detected on a chunk load.
 */
public final class PortalHologramListener implements Listener {

    private final MegaEssentialsLite plugin;

    /**
     * Cap shared by nether and end holograms in one chunk.
     */
    private static final int MAX_HOLOS_PER_CHUNK = 6;

    public PortalHologramListener(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    /** When a portal is created in an overworld, drop a persistent
     *  hologram if the dimension it leads to is locked. */
    @EventHandler
    public void onPortalCreate(PortalCreateEvent e) {
        // A portal with no blocks gives nothing to attach to.
        if (e.getBlocks().isEmpty()) return;
        World w = e.getWorld();

        // Only portals built in a NORMAL-environment world get a hologram.
        if (plugin.getDimensionLocks().isLocked(World.Environment.NETHER) && w.getEnvironment() == World.Environment.NORMAL) {
            Location loc = portalBlock(e, Material.NETHER_PORTAL);
            plugin.getHolograms().ensurePersistentPortalHologram(loc, World.Environment.NETHER);
        }
        if (plugin.getDimensionLocks().isLocked(World.Environment.THE_END) && w.getEnvironment() == World.Environment.NORMAL) {
            Location loc = portalBlock(e, Material.END_PORTAL);
            plugin.getHolograms().ensurePersistentPortalHologram(loc, World.Environment.THE_END);
        }
    }

    /** The first block of the new portal made of m (the portal's kind), or null. */
    private static Location portalBlock(PortalCreateEvent e, Material m) {
        for (org.bukkit.block.BlockState b : e.getBlocks()) if (b.getType() == m) return b.getLocation();
        return null;
    }

    /** On overworld chunk load, scan for pre-existing portal blocks leading
     *  to locked dimensions and attach a persistent hologram. The scan is
     *  limited to 6 portal blocks per chunk. */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent e) {
        boolean netherLocked = plugin.getDimensionLocks().isLocked(World.Environment.NETHER);
        boolean endLocked = plugin.getDimensionLocks().isLocked(World.Environment.THE_END);
        // Returns before touching chunk blocks when neither dimension is locked.
        if (!netherLocked && !endLocked) return;
        Chunk c = e.getChunk();
        World w = c.getWorld();
        if (w.getEnvironment() != World.Environment.NORMAL) return;

        int created = 0;
        // Nether portals are scanned first, and end portals get whatever remains of the cap. For
        // example, 4 nether matches leave room for at most 2 end holograms.
        if (netherLocked) created += scanForMaterial(c, Material.NETHER_PORTAL, World.Environment.NETHER, MAX_HOLOS_PER_CHUNK);
        if (endLocked && created < MAX_HOLOS_PER_CHUNK) created += scanForMaterial(c, Material.END_PORTAL, World.Environment.THE_END, MAX_HOLOS_PER_CHUNK - created);
    }

    private int scanForMaterial(Chunk c, Material m, World.Environment lockedEnv, int max) {
        int found = 0;
        World w = c.getWorld();
        int minY = w.getMinHeight();
        int maxY = w.getMaxHeight();
        // Scan every block, stopping once max matches are found.
        for (int y = minY; y < maxY && found < max; y++) {
            for (int x = 0; x < 16 && found < max; x++) {
                for (int z = 0; z < 16 && found < max; z++) {
                    // x and z are chunk-local, 0 to 15. y runs from the world's min height up to,
                    // but not including, its max height.
                    if (c.getBlock(x, y, z).getType() == m) {
                        Location loc = c.getBlock(x, y, z).getLocation();
                        plugin.getHolograms().ensurePersistentPortalHologram(loc, lockedEnv);
                        found++;
                        // Together with the loop's own step, the next block checked is z + 3. A
                        // match at z = 4 next checks z = 7, so a run along z gets one hologram per
                        // three blocks. Runs along x or y are not thinned.
                        z += 2; // skip nearby blocks on the same material run
                    }
                }
            }
        }
        return found;
    }
}
