/*
 * Shows dimension-lock status with TextDisplay holograms: one fixed multi-line hologram per locked
 * dimension at configured coordinates, and holograms centered on nether or end portals, which are
 * either temporary (removed after a delay) or persistent (kept while the lock lasts). start()
 * first removes tagged entities left from earlier runs, then scans loaded overworld chunks for
 * portals, runs tick once and schedules it to repeat. Each tick notes lock transitions, rescans
 * when a lock begins, refreshes or removes portal holograms, and spawns, updates or removes the
 * fixed hologram. Maps of entity UUIDs track live lines, and persistent data tags let leftovers be
 * found again; stop() cancels the timer and removes all tracked lines.
 */
package com.quavora.megaessentials.locks;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public final class HologramManager {
    private final MegaEssentialsLite plugin;
    private final DimensionLockManager locks;
    /**
     * Fixed dimension holograms store their dimension id ("nether" or "end") under this key as a
     * STRING; cleanupLeftovers removes any TextDisplay carrying it.
     */
    private final NamespacedKey key;

    // Portal hologram key and anti-spam cooldown
    private final NamespacedKey portalKey;
    /**
     * Keyed by world:x:y:z:ENV of the triggering block; the value is the epoch millis of the last
     * temporary spawn there.
     */
    private final Map<String, Long> portalCooldown = new HashMap<>();
    // Keep per-dimension hologram ids; each entity is one text line
    private final Map<String, List<UUID>> spawned = new HashMap<>(); // id -> entity uuids
    /**
     * Keys have the form ENV|world|x,y,z with the block of the computed center, so updatePortals
     * can select one dimension by its prefix.
     */
    private final Map<String, List<UUID>> persistentPortals = new HashMap<>(); // key -> entity uuids
    /**
     * Lock state seen on the previous tick; a missing entry counts as unlocked, so the first tick
     * with an active lock triggers a rescan.
     */
    private final Map<World.Environment, Boolean> lastPortalLockState = new EnumMap<>(World.Environment.class);

    /**
     * Repeating timer created by start(); null before start and after stop().
     */
    private BukkitTask task;

    public HologramManager(MegaEssentialsLite plugin, DimensionLockManager locks) {
        this.plugin = plugin;
        this.locks = locks;
        this.key = new NamespacedKey(plugin, "dimension_lock_hologram");
        this.portalKey = new NamespacedKey(plugin, "dimension_lock_portal_holo");
    }

    public void start() {
        cleanupLeftovers();
        // Clamped to at least 5 seconds, then converted at 20 ticks per second, e.g. 30 s gives a
        // 600-tick delay and period.
        int updateSeconds = Math.max(5, plugin.getConfig().getInt("dimension-locks.update-seconds", 30));
        scanLoadedWorldsForLockedDimensions();
        // This first tick finds no earlier lock state, so a locked dimension scans again;
        // ensurePortalHologram skips keys already tracked, so no duplicate lines appear.
        tick();
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, updateSeconds * 20L, updateSeconds * 20L);
    }

    /**
     * Spawn a temporary centered multi-line hologram inside the portal.
     * Uses config path: dimension-locks.portal-hologram
     */
    public void spawnPortalHologram(Location portalLoc, World.Environment env) {
        if (portalLoc == null || portalLoc.getWorld() == null) return;
        if (!plugin.getConfig().getBoolean("dimension-locks.portal-hologram.enabled", true)) return;

        int cooldownSeconds = Math.max(1, plugin.getConfig().getInt("dimension-locks.portal-hologram.cooldown-seconds", 3));
        int durationSeconds = Math.max(2, plugin.getConfig().getInt("dimension-locks.portal-hologram.duration-seconds", 5));
        double spacing = plugin.getConfig().getDouble("dimension-locks.portal-hologram.line-spacing", 0.28);
        double centerOffset = plugin.getConfig().getDouble("dimension-locks.portal-hologram.center-y-offset", 0.15);

        // Built from the exact block rather than the portal center, so each block of one portal
        // keeps its own cooldown.
        String keyLoc = portalLoc.getWorld().getName() + ":" + portalLoc.getBlockX() + ":" + portalLoc.getBlockY() + ":" + portalLoc.getBlockZ() + ":" + env.name();
        long now = System.currentTimeMillis();
        long last = portalCooldown.getOrDefault(keyLoc, 0L);
        // With cooldown 3, the limit is 3000 ms: a call 2500 ms after the last returns here. The
        // timestamp is stored before the lines are checked, so a call with no lines still starts
        // the cooldown.
        if (now - last < (cooldownSeconds * 1000L)) return;
        portalCooldown.put(keyLoc, now);

        List<String> lines = linesFor(env);
        if (lines == null || lines.isEmpty()) return;

        // Center on the middle of the connected portal blocks.
        Location center = centerPortalLocation(portalLoc, env).add(0.0, centerOffset, 0.0);

        // persistent=false and a null id make every line carry a BYTE tag under portalKey and not
        // be saved with its chunk.
        List<UUID> spawnedIds = spawnCenteredLines(center, lines, env, false, spacing, portalKey, null);

        // Duration is in ticks, e.g. 5 s gives 100; lines already gone by then are skipped by
        // removeIds.
        Bukkit.getScheduler().runTaskLater(plugin, () -> removeIds(spawnedIds), durationSeconds * 20L);
    }

    /**
     * Spawns a persistent portal hologram, at most once per portal location.
     */
    public void ensurePortalHologram(Location portalLoc, World.Environment env) {
        if (portalLoc == null || portalLoc.getWorld() == null) return;
        if (!plugin.getConfig().getBoolean("dimension-locks.portal-hologram.enabled", true)) return;

        List<String> lines = linesFor(env);
        if (lines == null || lines.isEmpty()) return;

        Location center = centerPortalLocation(portalLoc, env).add(0.0, plugin.getConfig().getDouble("dimension-locks.portal-hologram.center-y-offset", 0.15), 0.0);
        // Since the key uses the center rather than the seed, any block of the same connected
        // portal maps to the same entry.
        String keyLoc = env.name() + "|" + portalLoc.getWorld().getName() + "|" + center.getBlockX() + "," + center.getBlockY() + "," + center.getBlockZ();
        if (persistentPortals.containsKey(keyLoc)) return;

        List<UUID> ids = spawnCenteredLines(center, lines, env, true,
                plugin.getConfig().getDouble("dimension-locks.portal-hologram.line-spacing", 0.28), portalKey, keyLoc);
        persistentPortals.put(keyLoc, ids);
    }

    public void ensurePersistentPortalHologram(Location loc, World.Environment env) {
        ensurePortalHologram(loc, env);
    }

    private List<String> linesFor(World.Environment env) {
        if (env == World.Environment.NETHER) {
            return plugin.getConfig().getStringList("dimension-locks.portal-hologram.nether-lines");
        }
        if (env == World.Environment.THE_END) {
            return plugin.getConfig().getStringList("dimension-locks.portal-hologram.end-lines");
        }
        // Other environments get an empty list, which makes both callers return before spawning.
        return List.of();
    }

    private Location centerPortalLocation(Location seed, World.Environment env) {
        // Without a world no flood fill is possible: a null seed falls back to 0,64,0 in the first
        // loaded world, otherwise the seed's block center is used.
        if (seed == null || seed.getWorld() == null) return seed == null ? new Location(Bukkit.getWorlds().get(0), 0, 64, 0) : seed.clone().add(0.5, 0.5, 0.5);
        // Every environment other than NETHER is matched against END_PORTAL blocks.
        Material portalMaterial = env == World.Environment.NETHER ? Material.NETHER_PORTAL : Material.END_PORTAL;
        Set<String> visited = new HashSet<>();
        Deque<Location> queue = new ArrayDeque<>();
        Location start = seed.getBlock().getLocation();
        queue.add(start);
        double sumX = 0.0, sumY = 0.0, sumZ = 0.0;
        int count = 0;
        // Breadth-first flood fill over the six face neighbours, stopping after 256 matching
        // blocks. Non-portal blocks are marked visited but not expanded. The result is the mean of
        // the block centers: a portal at x 10..11, y 65..67, z 5 gives 11.0, 66.5, 5.5.
        while (!queue.isEmpty() && count < 256) {
            Location current = queue.poll();
            String keyLoc = current.getBlockX() + "," + current.getBlockY() + "," + current.getBlockZ();
            if (!visited.add(keyLoc)) continue;
            if (current.getBlock().getType() != portalMaterial) continue;
            sumX += current.getBlockX() + 0.5;
            sumY += current.getBlockY() + 0.5;
            sumZ += current.getBlockZ() + 0.5;
            count++;
            int[][] dirs = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
            for (int[] dir : dirs) queue.add(current.clone().add(dir[0], dir[1], dir[2]));
        }
        // The seed itself was not a portal block, so the center of the seed block is returned.
        if (count == 0) return start.clone().add(0.5, 0.5, 0.5);
        return new Location(seed.getWorld(), sumX / count, sumY / count, sumZ / count);
    }

    private List<UUID> spawnCenteredLines(Location center, List<String> lines, World.Environment env, boolean persistent, double spacing, NamespacedKey dataKey, String persistentId) {
        List<UUID> ids = new ArrayList<>();
        if (center == null || center.getWorld() == null || lines == null || lines.isEmpty()) return ids;
        // The remaining time is formatted once and shared by every line.
        final String time = TextUtil.niceTimeLeft(locks.timeLeftMillis(env));
        int n = lines.size();
        // Stack lines evenly above and below the center, bottom-up, so the first configured line sits on top.
        double startY = center.getY() - ((n - 1) * spacing / 2.0);
        for (int i = 0; i < n; i++) {
            final String raw = lines.get(n - 1 - i).replace("{time}", time);
            Location loc = new Location(center.getWorld(), center.getX(), startY + (i * spacing), center.getZ());
            TextDisplay td = center.getWorld().spawn(loc, TextDisplay.class, ent -> {
                ent.setBillboard(Display.Billboard.CENTER);
                ent.setAlignment(TextDisplay.TextAlignment.CENTER);
                ent.setSeeThrough(true);
                ent.setShadowed(true);
                ent.setPersistent(persistent);
                // Persistent lines store their portal key as a STRING, temporary ones a BYTE 1;
                // cleanupLeftovers checks both types.
                if (persistent && persistentId != null) {
                    ent.getPersistentDataContainer().set(dataKey, PersistentDataType.STRING, persistentId);
                } else {
                    ent.getPersistentDataContainer().set(dataKey, PersistentDataType.BYTE, (byte)1);
                }
            });
            td.text(TextUtil.componentFromColored(TextUtil.color(raw)));
            ids.add(td.getUniqueId());
        }
        return ids;
    }

    private void scanLoadedWorldsForLockedDimensions() {
        // Each environment is scanned only while it is locked, which scanLoadedWorldsFor checks
        // itself.
        if (!plugin.getConfig().getBoolean("dimension-locks.portal-hologram.enabled", true)) return;
        scanLoadedWorldsFor(World.Environment.NETHER, Material.NETHER_PORTAL);
        scanLoadedWorldsFor(World.Environment.THE_END, Material.END_PORTAL);
    }

    private void scanLoadedWorldsFor(World.Environment env, Material portalMaterial) {
        if (!locks.isLocked(env)) return;
        for (World world : Bukkit.getWorlds()) {
            // Only NORMAL worlds are searched, so the scan finds portals that lead out of the
            // overworld.
            if (world.getEnvironment() != World.Environment.NORMAL) continue;
            for (Chunk chunk : world.getLoadedChunks()) {
                int minY = world.getMinHeight();
                int maxY = world.getMaxHeight();
                // Counts ensure calls per chunk, not new holograms, capping each chunk at 12
                // calls.
                int created = 0;
                for (int y = minY; y < maxY && created < 12; y++) {
                    for (int x = 0; x < 16 && created < 12; x++) {
                        for (int z = 0; z < 16 && created < 12; z++) {
                            if (chunk.getBlock(x, y, z).getType() != portalMaterial) continue;
                            ensurePersistentPortalHologram(chunk.getBlock(x, y, z).getLocation(), env);
                            created++;
                            // With the loop increment this moves z forward by 3; neighbours along
                            // x or y still make calls, which ensurePortalHologram folds into one
                            // entry by center key.
                            z += 2; // skip ahead to reduce duplicate holograms for the same portal
                        }
                    }
                }
            }
        }
    }

    /**
     * Ids whose entity cannot be found, because it is gone or its chunk is unloaded, are skipped.
     */
    private void removeIds(List<UUID> ids) {
        for (UUID id : ids) {
            Entity e = Bukkit.getEntity(id);
            if (e != null) e.remove();
        }
    }

    public void stop() {
        // The timer is cancelled before removal so that no later tick spawns the lines again.
        if (task != null) { task.cancel(); task = null; }
        removeAll();
    }

    private void tick() {
        // These ids key the spawned map and are the string stored on the fixed hologram entities.
        handle("nether", World.Environment.NETHER);
        handle("end", World.Environment.THE_END);
    }

    private void handle(String id, World.Environment env) {
        boolean locked = locks.isLocked(env);
        // The fixed hologram also needs the per-dimension hologram flag, while portal holograms
        // depend only on the lock.
        boolean shouldHaveHolo = locked && locks.hologramEnabled(env);

        boolean wasLocked = lastPortalLockState.getOrDefault(env, false);
        lastPortalLockState.put(env, locked);
        // Rescans only on the unlocked-to-locked edge; chunks loaded later are not searched here.
        if (locked && !wasLocked) scanLoadedWorldsForLockedDimensions();
        updatePortals(env, locked);

        if (!shouldHaveHolo) {
            remove(id);
            return;
        }
        // Presence is judged by the stored id list, not by whether the entities still exist.
        if (!spawned.containsKey(id) || spawned.get(id).isEmpty()) {
            spawn(id, env);
        }
        update(id, env);
    }

    private void spawn(String id, World.Environment env) {
        ConfigurationSection sec = locks.hologramSection(env);
        if (sec == null) return;
        // World, coordinates and spacing fall back to "world", 0/100/0 and 0.28 when missing from
        // the section.
        String worldName = sec.getString("world", "world");
        World w = Bukkit.getWorld(worldName);
        if (w == null) return;

        double x = sec.getDouble("x", 0);
        double y = sec.getDouble("y", 100);
        double z = sec.getDouble("z", 0);
        double spacing = sec.getDouble("line-spacing", 0.28);
        List<String> lines = sec.getStringList("lines");
        if (lines == null || lines.isEmpty()) return;

        List<UUID> ids = new ArrayList<>();
        int n = lines.size();
        // Entities are spawned bottom-up, so the last configured line sits lowest.
        for (int i = 0; i < n; i++) {
            int idxFromBottom = (n - 1 - i);
            Location loc = new Location(w, x, y + (i * spacing), z);
            TextDisplay td = w.spawn(loc, TextDisplay.class, ent -> {
                ent.setBillboard(Display.Billboard.CENTER);
                ent.setSeeThrough(true);
                // The entity's view range is set to 64f.
                ent.setViewRange(64f);
                ent.getPersistentDataContainer().set(key, PersistentDataType.STRING, id);
            });

            String raw = lines.get(idxFromBottom);
            td.text(TextUtil.componentFromColored(TextUtil.color(raw)));
            ids.add(td.getUniqueId());
        }
        // The stored list is ordered bottom-up, index 0 being the lowest line; update relies on
        // this order.
        spawned.put(id, ids);
    }

    private void update(String id, World.Environment env) {
        ConfigurationSection sec = locks.hologramSection(env);
        if (sec == null) return;
        update(spawned.getOrDefault(id, List.of()), sec.getStringList("lines"), env);
    }

    private void update(List<UUID> ids, List<String> lines, World.Environment env) {
        if (lines == null || lines.isEmpty()) return;
        if (ids.isEmpty()) return;

        String time = TextUtil.niceTimeLeft(locks.timeLeftMillis(env));
        // n is the smaller of the two counts and the index is reckoned from n, so with 4
        // configured lines and 3 ids, i=0 takes lines[2] and lines[3] is not shown.
        int n = Math.min(lines.size(), ids.size());
        for (int i = 0; i < n; i++) {
            UUID uuid = ids.get(i);
            Entity ent = Bukkit.getEntity(uuid);
            // An entity in an unloaded chunk is not found and keeps its old text until a later
            // tick.
            if (ent instanceof TextDisplay td) {
                int idxFromBottom = (n - 1 - i);
                String raw = lines.get(idxFromBottom).replace("{time}", time);
                td.text(TextUtil.componentFromColored(TextUtil.color(raw)));
            }
        }
    }

    // Persistent portal holograms of env: refreshed like the fixed one while locked, removed once the lock ends.
    // A line in an unloaded chunk is not found: it stays listed, and goes on a later tick once its chunk is loaded.
    private void updatePortals(World.Environment env, boolean locked) {
        // Keys are copied because entries may be removed while iterating.
        for (String k : new ArrayList<>(persistentPortals.keySet())) {
            if (!k.startsWith(env.name() + "|")) continue;
            if (locked) update(persistentPortals.get(k), linesFor(env), env);
            else {
                // Only ids whose entity was found and removed leave the list; the rest wait for a
                // later tick.
                persistentPortals.get(k).removeIf(id -> { Entity e = Bukkit.getEntity(id); if (e != null) e.remove(); return e != null; });
                if (persistentPortals.get(k).isEmpty()) persistentPortals.remove(k);
            }
        }
    }

    private void remove(String id) {
        // Taking the list out of the map first means a second call for the same id does nothing.
        List<UUID> ids = spawned.remove(id);
        if (ids == null) return;
        for (UUID u : ids) {
            Entity e = Bukkit.getEntity(u);
            if (e != null) e.remove();
        }
    }

    private void removeAll() {
        // Copied key sets avoid modifying the maps while they are iterated.
        for (String id : new ArrayList<>(spawned.keySet())) remove(id);
        for (String id : new ArrayList<>(persistentPortals.keySet())) {
            List<UUID> ids = persistentPortals.remove(id);
            if (ids != null) removeIds(ids);
        }
    }

    /**
     * Entities are looked up only in loaded chunks, so tagged lines in chunks unloaded at startup
     * stay until they are found another way.
     */
    private void cleanupLeftovers() {
        for (World w : Bukkit.getWorlds()) {
            for (TextDisplay td : w.getEntitiesByClass(TextDisplay.class)) {
                if (td.getPersistentDataContainer().has(key, PersistentDataType.STRING)) td.remove();
                if (td.getPersistentDataContainer().has(portalKey, PersistentDataType.BYTE) || td.getPersistentDataContainer().has(portalKey, PersistentDataType.STRING)) td.remove();
            }
        }
    }
}
