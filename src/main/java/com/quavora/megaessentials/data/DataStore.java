/*
 * Caches server and player data (spawn, warps, homes, last locations, mutes, fly/god toggles,
 * Discord links, playtime, ignore lists and per-dimension lock state) in concurrent in-memory
 * collections and writes each change through to SQL tables. Warns, reports and inventory snapshots
 * have no cache and go straight to the database. load() rebuilds every cache from its table.
 * Setters update memory first and then upsert the row, most of them inline on the calling thread
 * and a few through db.submitWrite. Every SQL failure is swallowed, so memory and database can
 * drift apart until the next load. Most name-like keys are lowercased with Locale.ROOT before use
 * in both places.
 */
package com.quavora.megaessentials.data;

import com.quavora.megaessentials.db.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Every cache except spawn is a ConcurrentHashMap or one of its key sets, so it can be read and
 * written from more than one thread.
 */
public final class DataStore {

    private final Database db;

    /**
     * Per-player map from home name to location. Inner maps are created on first use and are not
     * dropped when they empty, so a player whose homes were all deleted gets an empty copy from
     * getHomes.
     */
    private final Map<UUID, Map<String, Location>> homes = new ConcurrentHashMap<>();

    // warps: store keys as lowercased
    private final Map<String, Location> warps = new ConcurrentHashMap<>();

    /**
     * One entry per player, overwritten by each setLastLocation call.
     */
    private final Map<UUID, Location> lastLocations = new ConcurrentHashMap<>();
    /**
     * Expired entries stay here until getMute next reads them.
     */
    private final Map<UUID, MuteInfo> mutes = new ConcurrentHashMap<>();
    /**
     * Player UUID to Discord id. The reverse lookup in getUuidByDiscordId is a linear scan.
     */
    private final Map<UUID, Long> discordLinks = new ConcurrentHashMap<>();
    /**
     * Membership means enabled. This set and godEnabled are persisted together in one toggles row
     * per player.
     */
    private final Set<UUID> flyEnabled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> godEnabled = ConcurrentHashMap.newKeySet();
    /**
     * Running total of seconds per player, not per-session amounts.
     */
    private final Map<UUID, Long> playtimeSeconds = new ConcurrentHashMap<>();
    /**
     * Maps a player to the set of players they ignore, so the relation is one-directional.
     */
    private final Map<UUID, Set<UUID>> ignoredPlayers = new ConcurrentHashMap<>();
    /**
     * Both dimension-lock maps are keyed by normLockId output, and upsertDimensionLock writes them
     * together as one row.
     */
    private final Map<String, Long> dimensionLockStarts = new ConcurrentHashMap<>();
    private final Map<String, Boolean> dimensionLockEnabledLast = new ConcurrentHashMap<>();

    /**
     * Null until setSpawn runs or loadSpawn finds a row whose world is loaded.
     */
    private Location spawn;

    public DataStore(Database db) {
        this.db = db;
    }

    /* ================= LOAD / SAVE ================= */

    public void load() {
        // Each loader catches its own exceptions, so one failing table does not stop the rest. A
        // bad row inside a loop (for example an unparsable UUID) ends that loader early and leaves
        // its cache partly filled. Unlike the others, loadSpawn does not clear its field, so a
        // missing row keeps the previous spawn.
        loadSpawn();
        loadHomes();
        loadWarps();
        loadLastLocations();
        loadMutes();
        loadToggles();
        loadDiscordLinks();
        loadDimensionLocks();
        loadPlaytime();
        loadIgnores();
    }

    /**
     * Returns the cached instance itself, so a caller mutating it changes the stored spawn until
     * the next load.
     */
    public Location getSpawn() {
        return spawn;
    }

    public void setSpawn(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return;
        }
        // Cloned so later changes to the caller's Location do not leak into the cache.
        this.spawn = loc.clone();

        // The spawn table holds a single row with id fixed at 1, and the upsert overwrites it in
        // place.
        try (PreparedStatement ps = db.connection().prepareStatement("""
                INSERT INTO spawn(id,world,x,y,z,yaw,pitch)
                VALUES(1,?,?,?,?,?,?)
                ON CONFLICT(id) DO UPDATE SET world=excluded.world,x=excluded.x,y=excluded.y,z=excluded.z,yaw=excluded.yaw,pitch=excluded.pitch;
                """)) {
            ps.setString(1, loc.getWorld().getName());
            ps.setDouble(2, loc.getX());
            ps.setDouble(3, loc.getY());
            ps.setDouble(4, loc.getZ());
            ps.setFloat(5, loc.getYaw());
            ps.setFloat(6, loc.getPitch());
            // If this fails, memory keeps the new spawn while the table keeps the old one.
            ps.executeUpdate();
        } catch (Exception ignored) {
        }
    }

    private void loadSpawn() {
        try (PreparedStatement ps = db.connection().prepareStatement("SELECT world,x,y,z,yaw,pitch FROM spawn WHERE id=1;");
                ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                String world = rs.getString(1);
                // A world that is not loaded skips the row, leaving spawn as it was before the
                // call.
                if (Bukkit.getWorld(world) != null) {
                    spawn = new Location(Bukkit.getWorld(world),
                            rs.getDouble(2),
                            rs.getDouble(3),
                            rs.getDouble(4),
                            rs.getFloat(5),
                            rs.getFloat(6));
                }
            }
        } catch (Exception ignored) {
        }
    }

     /**
      * Returns a sorted copy in natural String order, or an immutable empty set for a player with
      * no homes.
      */
     public Set<String> getHomeNames(UUID uuid) {
        Map<String, Location> map = homes.get(uuid);
        if (map == null)
            return Collections.emptySet();
        return new TreeSet<>(map.keySet());
    }

    public Set<String> getWarpNames() {
        // A sorted copy, so callers can iterate it while warps change.
        return new TreeSet<>(warps.keySet());
    }

     public Location getWarp(String name) {
        if (name == null)
            return null;
        // Trimmed and lowercased to match the keys setWarp writes, so " Hub " finds the warp
        // stored as "hub".
        return warps.get(name.trim().toLowerCase(Locale.ROOT));
    }

    public void setWarp(String name, Location loc) {
        if (name == null || loc == null || loc.getWorld() == null)
            return;
        // A blank name normalizes to "" and is still stored under that key.
        String k = name.trim().toLowerCase(Locale.ROOT);
        warps.put(k, loc.clone());

        // created_ms is set only on the first insert, because the conflict branch does not update
        // it.
        try (PreparedStatement ps = db.connection().prepareStatement("""
                INSERT INTO warps(name,world,x,y,z,yaw,pitch,created_ms)
                VALUES(?,?,?,?,?,?,?,?)
                ON CONFLICT(name) DO UPDATE SET world=excluded.world,x=excluded.x,y=excluded.y,z=excluded.z,yaw=excluded.yaw,pitch=excluded.pitch;
                """)) {
            ps.setString(1, k);
            ps.setString(2, loc.getWorld().getName());
            ps.setDouble(3, loc.getX());
            ps.setDouble(4, loc.getY());
            ps.setDouble(5, loc.getZ());
            ps.setFloat(6, loc.getYaw());
            ps.setFloat(7, loc.getPitch());
            ps.setLong(8, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (Exception ignored) {
        }
    }

    public boolean deleteWarp(String name) {
        if (name == null)
            return false;
        String k = name.trim().toLowerCase(Locale.ROOT);
        // Only the cache is consulted, so a row that exists in the table but was skipped at load
        // (world not loaded) is reported as absent and not deleted.
        if (!warps.containsKey(k))
            return false;

        warps.remove(k);
        try (PreparedStatement ps = db.connection().prepareStatement("DELETE FROM warps WHERE name=?")) {
            ps.setString(1, k);
            ps.executeUpdate();
        } catch (Exception ignored) {
        }
        // Returns true once the cache entry is gone, even if the DELETE failed.
        return true;
    }

    private void loadWarps() {
        warps.clear();
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT name, world, x, y, z, yaw, pitch FROM warps;");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString(1);
                String world = rs.getString(2);
                double x = rs.getDouble(3);
                double y = rs.getDouble(4);
                double z = rs.getDouble(5);
                float yaw = (float) rs.getDouble(6);
                float pitch = (float) rs.getDouble(7);

                // Rows for unloaded worlds stay in the table and come back on a later load once
                // the world exists.
                World w = Bukkit.getWorld(world);
                if (w == null)
                    continue;

                // Keys are lowercased again here so lookups stay case-insensitive for rows of any
                // case.
                warps.put(name.toLowerCase(Locale.ROOT), new Location(w, x, y, z, yaw, pitch));
            }
        } catch (Exception ignored) {
        }
    }

    /* ================= HOMES ================= */

    public Location getHome(UUID uuid, String name) {
        // Home names are lowercased but not trimmed, unlike warps and renameHome, so " base" and
        // "base" are different keys here.
        if (uuid == null || name == null)
            return null;
        Map<String, Location> map = homes.get(uuid);
        if (map == null)
            return null;
        return map.get(name.toLowerCase(Locale.ROOT));
    }

    public void setHome(UUID uuid, String name, Location loc) {
        if (uuid == null || name == null || loc == null || loc.getWorld() == null)
            return;
        String key = name.toLowerCase(Locale.ROOT);

        // computeIfAbsent creates the per-player map atomically when two threads add a player's
        // first home at once.
        homes.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>()).put(key, loc.clone());

        try (PreparedStatement ps = db.connection().prepareStatement("""
                INSERT INTO homes(uuid,name,world,x,y,z,yaw,pitch)
                VALUES(?,?,?,?,?,?,?,?)
                ON CONFLICT(uuid,name) DO UPDATE SET world=excluded.world,x=excluded.x,y=excluded.y,z=excluded.z,yaw=excluded.yaw,pitch=excluded.pitch;
                """)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, key);
            ps.setString(3, loc.getWorld().getName());
            ps.setDouble(4, loc.getX());
            ps.setDouble(5, loc.getY());
            ps.setDouble(6, loc.getZ());
            ps.setFloat(7, loc.getYaw());
            ps.setFloat(8, loc.getPitch());
            ps.executeUpdate();
        } catch (Exception ignored) {
        }
    }

    public boolean delHome(UUID uuid, String name) {
        if (uuid == null || name == null)
            return false;
        String key = name.toLowerCase(Locale.ROOT);

        // The cache entry is removed before the database call. The result reflects only whether a
        // row was deleted, so a database error returns false with the home already gone from
        // memory.
        Map<String, Location> map = homes.get(uuid);
        if (map != null)
            map.remove(key);

        try (PreparedStatement ps = db.connection().prepareStatement("DELETE FROM homes WHERE uuid=? AND name=?;")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, key);
            return ps.executeUpdate() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

      public boolean renameHome(UUID uuid, String oldName, String newName) {
        if (uuid == null || oldName == null || newName == null)
            return false;
        // Both names are trimmed here, so renameHome(u, " Base ", "base") sees equal keys and
        // returns true without changing anything.
        String oldKey = oldName.trim().toLowerCase(Locale.ROOT);
        String newKey = newName.trim().toLowerCase(Locale.ROOT);
        if (oldKey.isEmpty() || newKey.isEmpty())
            return false;
        if (oldKey.equals(newKey))
            return true;

        Map<String, Location> map = homes.get(uuid);
        if (map == null)
            return false;

        Location loc = map.get(oldKey);
        if (loc == null)
            return false;
        // Refuses to overwrite an existing home in the cache. The database is checked separately
        // below.
        if (map.containsKey(newKey))
            return false;

        // Soft DB check
        try (PreparedStatement check = db.connection()
                .prepareStatement("SELECT 1 FROM homes WHERE uuid=? AND name=? LIMIT 1;")) {
            check.setString(1, uuid.toString());
            check.setString(2, newKey);
            try (ResultSet rs = check.executeQuery()) {
                // An existing row under the new name aborts the rename. If the check itself
                // throws, the rename goes ahead anyway.
                if (rs.next())
                    return false;
            }
        } catch (Exception ignored) {
        }

        // The cache moves first and is rolled back below if the UPDATE does not take.
        map.remove(oldKey);
        map.put(newKey, loc);

        try (PreparedStatement ps = db.connection()
                .prepareStatement("UPDATE homes SET name=? WHERE uuid=? AND name=?;")) {
            ps.setString(1, newKey);
            ps.setString(2, uuid.toString());
            ps.setString(3, oldKey);
            int updated = ps.executeUpdate();
            // Zero rows updated means the old name had no row in the table, so the cache is
            // restored to its old key.
            if (updated <= 0) {
                map.remove(newKey);
                map.put(oldKey, loc);
                return false;
            }
            return true;
        } catch (Exception e) {
            // The same rollback applies on any SQL error, for example a uniqueness conflict on the
            // new name.
            map.remove(newKey);
            map.put(oldKey, loc);
            return false;
        }
    }

    private void loadHomes() {
        homes.clear();
        try (PreparedStatement ps = db.connection()
                .prepareStatement("SELECT uuid,name,world,x,y,z,yaw,pitch FROM homes;");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // An unparsable UUID throws, the outer catch ends the loop, and any remaining
                // homes are not loaded.
                UUID uuid = UUID.fromString(rs.getString(1));
                String name = rs.getString(2);
                String world = rs.getString(3);

                if (Bukkit.getWorld(world) == null)
                    continue;

                Location loc = new Location(
                        Bukkit.getWorld(world),
                        rs.getDouble(4),
                        rs.getDouble(5),
                        rs.getDouble(6),
                        rs.getFloat(7),
                        rs.getFloat(8));

                // The name is used exactly as stored. Rows written by setHome are already
                // lowercase.
                homes.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>()).put(name, loc);
            }
        } catch (Exception ignored) {
        }
    }

    /* ================= LAST LOCATION ================= */

    public Location getLastLocation(UUID uuid) {
        if (uuid == null)
            return null;
        return lastLocations.get(uuid);
    }

    public void setLastLocation(UUID uuid, Location loc) {
        if (uuid == null || loc == null || loc.getWorld() == null)
            return;
        // Stored as a clone, so later moves of the caller's Location do not change the remembered
        // one.
        lastLocations.put(uuid, loc.clone());

        // The updated column is stamped with the current epoch milliseconds on every write.
        try (PreparedStatement ps = db.connection().prepareStatement("""
                INSERT INTO last_locations(uuid,world,x,y,z,yaw,pitch,updated)
                VALUES(?,?,?,?,?,?,?,?)
                ON CONFLICT(uuid) DO UPDATE SET world=excluded.world,x=excluded.x,y=excluded.y,z=excluded.z,yaw=excluded.yaw,pitch=excluded.pitch,updated=excluded.updated;
                """)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, loc.getWorld().getName());
            ps.setDouble(3, loc.getX());
            ps.setDouble(4, loc.getY());
            ps.setDouble(5, loc.getZ());
            ps.setFloat(6, loc.getYaw());
            ps.setFloat(7, loc.getPitch());
            ps.setLong(8, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (Exception ignored) {
        }
    }

    private void loadLastLocations() {
        lastLocations.clear();
        try (PreparedStatement ps = db.connection()
                .prepareStatement("SELECT uuid,world,x,y,z,yaw,pitch FROM last_locations;");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UUID uuid = UUID.fromString(rs.getString(1));
                String world = rs.getString(2);
                // Rows whose world is not loaded are left out of the cache, so getLastLocation
                // returns null for them.
                if (Bukkit.getWorld(world) == null)
                    continue;
                Location loc = new Location(
                        Bukkit.getWorld(world),
                        rs.getDouble(3),
                        rs.getDouble(4),
                        rs.getDouble(5),
                        rs.getFloat(6),
                        rs.getFloat(7));
                lastLocations.put(uuid, loc);
            }
        } catch (Exception ignored) {
        }
    }

    /* ================= MUTES ================= */

    public MuteInfo getMute(UUID uuid) {
        if (uuid == null) return null;
        MuteInfo mi = mutes.get(uuid);
        // Expiry is checked lazily on each read. An until value of 0 or less never expires.
        if (mi == null) return null;

        // expiry
        if (mi.untilEpochMillis() > 0 && System.currentTimeMillis() > mi.untilEpochMillis()) {
            // An expired mute is deleted from both the cache and the table on its first read after
            // expiry. For example, with until=1000 and now=2000 this runs and returns null.
            unmute(uuid);
            return null;
        }
        return mi;
    }

    public void mute(UUID uuid, long untilMillis, String reason, String by) {
        if (uuid == null) return;
        // A null reason or author is stored as "", so readers never see null in these fields.
        MuteInfo mi = new MuteInfo(untilMillis, reason == null ? "" : reason, by == null ? "" : by);
        mutes.put(uuid, mi);

        try (PreparedStatement ps = db.connection().prepareStatement("""
            INSERT INTO mutes(uuid,until_ms,reason,muted_by)
            VALUES(?,?,?,?)
            ON CONFLICT(uuid) DO UPDATE SET until_ms=excluded.until_ms,reason=excluded.reason,muted_by=excluded.muted_by;
            """)) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, untilMillis);
            ps.setString(3, mi.reason());
            ps.setString(4, mi.by());
            ps.executeUpdate();
        } catch (Exception ignored) {}
    }

    public void unmute(UUID uuid) {
        if (uuid == null) return;
        // Removed from memory first, so the player counts as unmuted even if the DELETE fails.
        mutes.remove(uuid);
        try (PreparedStatement ps = db.connection().prepareStatement("DELETE FROM mutes WHERE uuid=?;")) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        } catch (Exception ignored) {}
    }

    private void loadMutes() {
        mutes.clear();
        try (PreparedStatement ps = db.connection().prepareStatement("SELECT uuid,until_ms,reason,muted_by FROM mutes;");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UUID uuid = UUID.fromString(rs.getString(1));
                long until = rs.getLong(2);
                String reason = rs.getString(3);
                String by = rs.getString(4);
                // Null columns are turned into "" here too, matching what mute() writes.
                mutes.put(uuid, new MuteInfo(until, reason == null ? "" : reason, by == null ? "" : by));
            }
        } catch (Exception ignored) {}
    }

    /* ================= TOGGLES (fly/god) ================= */

    public boolean isFlyEnabled(UUID uuid) { return flyEnabled.contains(uuid); }
    /**
     * Unlike the setters, these two checks have no null guard. A ConcurrentHashMap key set throws
     * NullPointerException on a null lookup, so callers must pass a non-null uuid.
     */
    public boolean isGodEnabled(UUID uuid) { return godEnabled.contains(uuid); }

    public void setFlyEnabled(UUID uuid, boolean enabled) {
        if (uuid == null) return;
        if (enabled) flyEnabled.add(uuid); else flyEnabled.remove(uuid);
        // Both flags are rewritten from the current sets, so changing one keeps the other's stored
        // value intact.
        upsertToggle(uuid);
    }

    public void setGodEnabled(UUID uuid, boolean enabled) {
        if (uuid == null) return;
        if (enabled) godEnabled.add(uuid); else godEnabled.remove(uuid);
        upsertToggle(uuid);
    }

    private void upsertToggle(UUID uuid) {
        try (PreparedStatement ps = db.connection().prepareStatement("""
            INSERT INTO toggles(uuid,fly,god) VALUES(?,?,?)
            ON CONFLICT(uuid) DO UPDATE SET fly=excluded.fly,god=excluded.god;
            """)) {
            ps.setString(1, uuid.toString());
            // Flags are stored as 1 or 0 integers.
            ps.setInt(2, flyEnabled.contains(uuid) ? 1 : 0);
            ps.setInt(3, godEnabled.contains(uuid) ? 1 : 0);
            ps.executeUpdate();
        } catch (Exception ignored) {}
    }

    private void loadToggles() {
        flyEnabled.clear();
        godEnabled.clear();
        try (PreparedStatement ps = db.connection().prepareStatement("SELECT uuid,fly,god FROM toggles;");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UUID uuid = UUID.fromString(rs.getString(1));
                // Only an exact 1 counts as enabled. Any other value leaves the player out of the
                // set.
                if (rs.getInt(2) == 1) flyEnabled.add(uuid);
                if (rs.getInt(3) == 1) godEnabled.add(uuid);
            }
        } catch (Exception ignored) {}
    }

    /* ================= DISCORD LINKS ================= */

    public Long getDiscordLink(UUID uuid) {
        // Returns null when not linked. As with the toggles, a null uuid throws from the
        // ConcurrentHashMap lookup.
        return discordLinks.get(uuid);
    }

    public void setDiscordLink(UUID uuid, long discordId) {
        // Ids of 0 or less are rejected, which lets getDiscordId use 0 to mean "not linked".
        if (uuid == null || discordId <= 0) return;
        discordLinks.put(uuid, discordId);

        try (PreparedStatement ps = db.connection().prepareStatement("""
            INSERT INTO discord_links(uuid,discord_id)
            VALUES(?,?)
            ON CONFLICT(uuid) DO UPDATE SET discord_id=excluded.discord_id;
            """)) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, discordId);
            ps.executeUpdate();
        } catch (Exception ignored) {}
    }

    public void removeDiscordLink(UUID uuid) {
        if (uuid == null) return;
        discordLinks.remove(uuid);
        try (PreparedStatement ps = db.connection().prepareStatement("DELETE FROM discord_links WHERE uuid=?;")) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        } catch (Exception ignored) {}
    }

    public UUID getUuidByDiscordId(long discordId) {
        for (Map.Entry<UUID, Long> e : discordLinks.entrySet()) {
            // The comparison unboxes the Long. If several players share one id, whichever entry
            // the unordered iteration reaches first is returned.
            if (e.getValue() != null && e.getValue() == discordId) return e.getKey();
        }
        return null;
    }

    private void loadDiscordLinks() {
        discordLinks.clear();
        try (PreparedStatement ps = db.connection().prepareStatement("SELECT uuid,discord_id FROM discord_links;");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Loaded ids are not filtered for being positive, which is why isDiscordLinked
                // also checks id > 0.
                discordLinks.put(UUID.fromString(rs.getString(1)), rs.getLong(2));
            }
        } catch (Exception ignored) {}
    }

     /**
      * Copies, so callers may modify or iterate them freely.
      */
     public Set<UUID> getAllFlyEnabled() { return new HashSet<>(flyEnabled); }
    public Set<UUID> getAllGodEnabled() { return new HashSet<>(godEnabled); }

    /**
     * Kept empty because every setter writes through as it goes.
     */
    public void save() {
        // Nothing to do - changes are written to the database as they are made.
    }

    public boolean isMuted(UUID uuid) {
        return getMute(uuid) != null;
    }

    public void setMute(UUID uuid, long untilMillis, String reason) {
        // The author is recorded as the fixed name "console".
        mute(uuid, untilMillis, reason, "console");
    }

    public Map<String, Location> getHomes(UUID uuid) {
        Map<String, Location> map = homes.get(uuid);
        if (map == null)
            return Collections.emptyMap();
        // The map is a mutable copy, but its Location values are the cached objects, not clones.
        return new HashMap<>(map);
    }

    public boolean isDiscordLinked(UUID uuid) {
        Long id = discordLinks.get(uuid);
        // Requires a positive id, so a non-positive value loaded from the table counts as
        // unlinked.
        return id != null && id > 0;
    }

    public long getDiscordId(UUID uuid) {
        Long id = discordLinks.get(uuid);
        // Returns 0 when there is no link, consistent with setDiscordLink refusing ids of 0 or
        // less.
        return id == null ? 0 : id;
    }

    // ─── Dimension lock per-dimension persistence ─────────────────────────────

    private static String normLockId(String id) {
        // Null becomes "", which the setters reject and the getters answer with defaults. For
        // example, " Nether " normalizes to "nether".
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    public long getDimensionLockStart(String id) {
        // Returns 0 for an id that was never set.
        return dimensionLockStarts.getOrDefault(normLockId(id), 0L);
    }

    public void setDimensionLockStart(String id, long startMillis) {
        String k = normLockId(id);
        // A null or blank id is ignored, so nothing is stored under "".
        if (k.isEmpty()) return;
        dimensionLockStarts.put(k, startMillis);
        upsertDimensionLock(k);
    }

    public boolean getDimensionLockEnabledLast(String id) {
        // Returns false for an id that was never set.
        return dimensionLockEnabledLast.getOrDefault(normLockId(id), false);
    }

    public void setDimensionLockEnabledLast(String id, boolean enabled) {
        String k = normLockId(id);
        if (k.isEmpty()) return;
        dimensionLockEnabledLast.put(k, enabled);
        upsertDimensionLock(k);
    }

    private void upsertDimensionLock(String id) {
        try (PreparedStatement ps = db.connection().prepareStatement("""
            INSERT INTO dimension_locks(id,start_ms,enabled_last)
            VALUES(?,?,?)
            ON CONFLICT(id) DO UPDATE SET start_ms=excluded.start_ms,enabled_last=excluded.enabled_last;
            """)) {
            ps.setString(1, id);
            // Both columns come from the maps, so setting only one value writes the default (0 or
            // false) for a never-set partner.
            ps.setLong(2, dimensionLockStarts.getOrDefault(id, 0L));
            ps.setInt(3, dimensionLockEnabledLast.getOrDefault(id, false) ? 1 : 0);
            ps.executeUpdate();
        } catch (Exception ignored) {}
    }

    private void loadDimensionLocks() {
        dimensionLockStarts.clear();
        dimensionLockEnabledLast.clear();
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT id,start_ms,enabled_last FROM dimension_locks;");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Ids are normalized on load too. Two rows that differ only in case or spacing
                // collapse to one key, and the later row wins.
                String id = normLockId(rs.getString(1));
                if (id.isEmpty()) continue;
                dimensionLockStarts.put(id, rs.getLong(2));
                dimensionLockEnabledLast.put(id, rs.getInt(3) == 1);
            }
        } catch (Exception ignored) {}
    }

    // ─── Reload / Save ────────────────────────────────────────────────────────

    public void reloadAll() {
        // Rebuilds the caches from the tables, so any in-memory change whose database write had
        // failed is lost here.
        load();
    }

    public void saveAll() {
        // save() is empty, so this currently does nothing. Any Throwable would be suppressed.
        try { save(); } catch (Throwable ignored) {}
    }

    // ─── Stats ────────────────────────────────────────────────────────────────

    public int getTotalHomeCount() {
        int total = 0;
        // Counts cached homes only, which leaves out rows skipped at load because their world was
        // not loaded.
        for (Map<String, Location> map : homes.values()) total += map.size();
        return total;
    }

    // ─── Playtime ─────────────────────────────────────────────────────────────

    public long getPlaytimeSeconds(UUID uuid) {
        if (uuid == null) return 0;
        return playtimeSeconds.getOrDefault(uuid, 0L);
    }

    public void addPlaytimeSeconds(UUID uuid, long seconds) {
        // Zero and negative amounts are ignored, so the total never decreases.
        if (uuid == null || seconds <= 0) return;
        // The total is computed here and written whole, so the table holds the absolute value, not
        // an increment. For example, 100 stored plus 30 writes 130.
        long next = playtimeSeconds.getOrDefault(uuid, 0L) + seconds;
        playtimeSeconds.put(uuid, next);
        // Persist through the database write queue
        db.submitWrite(() -> {
            try (PreparedStatement ps = db.connection().prepareStatement("""
                INSERT INTO playtime(uuid,seconds) VALUES(?,?)
                ON CONFLICT(uuid) DO UPDATE SET seconds=excluded.seconds;
                """)) {
                ps.setString(1, uuid.toString());
                // The lambda captures this call's total, so each queued write carries the value as
                // of its own call.
                ps.setLong(2, next);
                ps.executeUpdate();
            } catch (Exception ignored) {}
        });
    }

    private void loadPlaytime() {
        playtimeSeconds.clear();
        try (PreparedStatement ps = db.connection().prepareStatement("SELECT uuid,seconds FROM playtime;");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                playtimeSeconds.put(UUID.fromString(rs.getString(1)), rs.getLong(2));
            }
        } catch (Exception ignored) {}
    }

    // ─── Ignore list ─────────────────────────────────────────────────────────

    public boolean isIgnoring(UUID uuid, UUID targetUuid) {
        if (uuid == null || targetUuid == null) return false;
        // The empty-set default answers without creating an entry for the player.
        return ignoredPlayers.getOrDefault(uuid, Collections.emptySet()).contains(targetUuid);
    }

    public Set<UUID> getIgnored(UUID uuid) {
        if (uuid == null) return Collections.emptySet();
        // A copy, so callers cannot change the cached set.
        return new HashSet<>(ignoredPlayers.getOrDefault(uuid, Collections.emptySet()));
    }

    public void setIgnoring(UUID uuid, UUID targetUuid, boolean ignoring) {
        if (uuid == null || targetUuid == null) return;
        // Makes sure the set exists so the get() calls below are non-null.
        ignoredPlayers.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet());
        if (ignoring) ignoredPlayers.get(uuid).add(targetUuid);
        else ignoredPlayers.get(uuid).remove(targetUuid);

        // The cache changes at once, while the row insert or delete is handed to the database
        // write queue.
        db.submitWrite(() -> {
            try {
                if (ignoring) {
                    try (PreparedStatement ps = db.connection().prepareStatement(
                            "INSERT OR REPLACE INTO ignores(uuid,target_uuid) VALUES(?,?)")) {
                        ps.setString(1, uuid.toString());
                        ps.setString(2, targetUuid.toString());
                        ps.executeUpdate();
                    }
                } else {
                    try (PreparedStatement ps = db.connection().prepareStatement(
                            "DELETE FROM ignores WHERE uuid=? AND target_uuid=?")) {
                        ps.setString(1, uuid.toString());
                        ps.setString(2, targetUuid.toString());
                        ps.executeUpdate();
                    }
                }
            } catch (Exception ignored) {}
        });
    }

    private void loadIgnores() {
        ignoredPlayers.clear();
        try (PreparedStatement ps = db.connection().prepareStatement("SELECT uuid,target_uuid FROM ignores;");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Both columns must parse as UUIDs. A bad row ends the loop through the outer
                // catch.
                UUID uuid = UUID.fromString(rs.getString(1));
                UUID target = UUID.fromString(rs.getString(2));
                ignoredPlayers.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(target);
            }
        } catch (Exception ignored) {}
    }

    // ─── Warn system ────────────────────────────────────────────────────────

    public int addWarn(UUID uuid, String reason, String by) {
        // Returns -1 for a null uuid, and also when the insert fails or yields no generated key.
        if (uuid == null) return -1;
        int id = -1;
        try (PreparedStatement ps = db.connection().prepareStatement(
                "INSERT INTO warns(uuid,reason,by_name,timestamp,active) VALUES(?,?,?,?,1)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, reason == null ? "" : reason);
            ps.setString(3, by == null ? "" : by);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
            // The id is read from the generated keys of the insert, and the new warn is stored as
            // active.
            try (var rs = ps.getGeneratedKeys()) { if (rs.next()) id = rs.getInt(1); }
        } catch (Exception ignored) {}
        return id;
    }

    public int getActiveWarnCount(UUID uuid) {
        if (uuid == null) return 0;
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT COUNT(*) FROM warns WHERE uuid=? AND active=1")) {
            ps.setString(1, uuid.toString());
            // Returns 0 both when there are no active warns and when the query fails.
            try (var rs = ps.executeQuery()) { if (rs.next()) return rs.getInt(1); }
        } catch (Exception ignored) {}
        return 0;
    }

    public List<WarnRecord> getActiveWarns(UUID uuid) {
        List<WarnRecord> out = new ArrayList<>();
        if (uuid == null) return out;
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT id,reason,by_name,timestamp FROM warns WHERE uuid=? AND active=1 ORDER BY timestamp DESC")) {
            ps.setString(1, uuid.toString());
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    // active is always true here because the query selects only active rows.
                    out.add(new WarnRecord(rs.getInt(1), uuid, rs.getString(2), rs.getString(3), rs.getLong(4), true));
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    public boolean deleteWarn(int id) {
        // A soft delete: the row is kept with active=0 and drops out of the counts. It returns
        // true whenever the id matches, even if the warn was already inactive.
        try (PreparedStatement ps = db.connection().prepareStatement("UPDATE warns SET active=0 WHERE id=?")) {
            ps.setInt(1, id);
            return ps.executeUpdate() > 0;
        } catch (Exception ignored) { return false; }
    }

    // ─── Reports system ──────────────────────────────────────────────────────

    public int addReport(UUID reporterUuid, UUID targetUuid, String reason) {
        // Returns -1 for a missing reporter or target, and also when the insert fails.
        if (reporterUuid == null || targetUuid == null) return -1;
        int id = -1;
        try (PreparedStatement ps = db.connection().prepareStatement(
                "INSERT INTO reports(reporter_uuid,target_uuid,reason,timestamp,resolved) VALUES(?,?,?,?,0)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, reporterUuid.toString());
            ps.setString(2, targetUuid.toString());
            ps.setString(3, reason == null ? "" : reason);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
            try (var rs = ps.getGeneratedKeys()) { if (rs.next()) id = rs.getInt(1); }
        } catch (Exception ignored) {}
        return id;
    }

    public List<ReportRecord> getOpenReports(int page, int pageSize) {
        List<ReportRecord> out = new ArrayList<>();
        int limit = Math.max(1, pageSize);
        // Pages are 1-based. For example, page=3 with pageSize=10 gives LIMIT 10 OFFSET 20, while
        // page 0 or less acts as page 1 and a pageSize below 1 becomes 1.
        int offset = Math.max(0, page - 1) * limit;
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT id,reporter_uuid,target_uuid,reason,timestamp,resolved FROM reports WHERE resolved=0 ORDER BY timestamp DESC LIMIT ? OFFSET ?")) {
            ps.setInt(1, limit);
            ps.setInt(2, offset);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new ReportRecord(rs.getInt(1),
                            UUID.fromString(rs.getString(2)),
                            UUID.fromString(rs.getString(3)),
                            rs.getString(4), rs.getLong(5), rs.getInt(6) == 1));
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    public boolean resolveReport(int id) {
        try (PreparedStatement ps = db.connection().prepareStatement("UPDATE reports SET resolved=1 WHERE id=?")) {
            ps.setInt(1, id);
            // Returns true whenever the id matches, including a report that was already resolved.
            return ps.executeUpdate() > 0;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Orders by ascending id, unlike getOpenReports, which orders newest first by timestamp.
     */
    public List<Integer> getOpenReportIds() {
        List<Integer> ids = new ArrayList<>();
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT id FROM reports WHERE resolved=0 ORDER BY id ASC");
             var rs = ps.executeQuery()) {
            while (rs.next()) ids.add(rs.getInt(1));
        } catch (Exception ignored) {}
        return ids;
    }

    // ─── Inventory snapshots ─────────────────────────────────────────────────

    public void saveInventorySnapshot(UUID uuid, String name, byte[] contents) {
        // Blank names are rejected here, though getInventorySnapshot only rejects null.
        if (uuid == null || name == null || name.isBlank() || contents == null) return;
        db.submitWrite(() -> {
            try (PreparedStatement ps = db.connection().prepareStatement(
                    "INSERT OR REPLACE INTO inv_snapshots(uuid,name,contents,timestamp) VALUES(?,?,?,?)")) {
                ps.setString(1, uuid.toString());
                // The name is lowercased so getInventorySnapshot can find it case-insensitively.
                // It is not trimmed.
                ps.setString(2, name.toLowerCase(Locale.ROOT));
                ps.setBytes(3, contents);
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (Exception ignored) {}
        });
    }

    public byte[] getInventorySnapshot(UUID uuid, String name) {
        if (uuid == null || name == null) return null;
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT contents FROM inv_snapshots WHERE uuid=? AND name=?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name.toLowerCase(Locale.ROOT));
            // Returns null when there is no matching snapshot or the query fails.
            try (var rs = ps.executeQuery()) { if (rs.next()) return rs.getBytes(1); }
        } catch (Exception ignored) {}
        return null;
    }

    public List<InventorySnapshotRecord> listInventorySnapshots(UUID uuid) {
        List<InventorySnapshotRecord> out = new ArrayList<>();
        if (uuid == null) return out;
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT name,timestamp FROM inv_snapshots WHERE uuid=? ORDER BY timestamp DESC")) {
            ps.setString(1, uuid.toString());
            try (var rs = ps.executeQuery()) {
                while (rs.next()) out.add(new InventorySnapshotRecord(rs.getString(1), rs.getLong(2)));
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ─── Inner record types ──────────────────────────────────────────────────

    public record WarnRecord(int id, UUID uuid, String reason, String by, long timestamp, boolean active) {}
    /**
     * Built by getOpenReports with resolved always false.
     */
    public record ReportRecord(int id, UUID reporterUuid, UUID targetUuid, String reason, long timestamp, boolean resolved) {}
    /**
     * Holds only the name and save time, without the stored contents.
     */
    public record InventorySnapshotRecord(String name, long timestamp) {}
}
