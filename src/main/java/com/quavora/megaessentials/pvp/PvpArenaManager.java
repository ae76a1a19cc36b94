/*
 * Keeps a configurable PvP arena: region, spawn and switches live in the plugin config under
 * pvp-arena and are read again on every call. Players inside, pending respawns, combat tags,
 * message cooldowns and original block snapshots live in in-memory concurrent sets and maps.
 * Callers feed movement, combat, command, death and block events through handleBoundaryCross,
 * tagCombat, shouldBlockCommands, markArenaRespawn and captureOriginalState, and each boundary
 * cross stamps the activity time. start schedules a 30-second repeating task that calls resetArena
 * once nobody is tracked inside and the arena has been quiet for the reset delay. resetArena
 * restores snapshots and clears loose entities and fire, and stop cancels the task and forgets all
 * runtime state.
 */
package com.quavora.megaessentials.pvp;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;

/**
 * Very small "safe PvP arena" manager.
 *
 * Tracks the arena region, players inside it, combat tags and temporary arena blocks,
 * and cleans the arena up after it has been empty for the configured delay.
 */
public final class PvpArenaManager {

    private final MegaEssentialsLite plugin;

    /**
     * UUIDs of players counted as inside, kept up to date by handleBoundaryCross and
     * syncPlayerState; tickCleanup only resets while this set is empty.
     */
    private final Set<UUID> playersInside = ConcurrentHashMap.newKeySet();
    /**
     * Players whose next respawn should be handled as an arena respawn; each mark is taken once by
     * consumeArenaRespawn.
     */
    private final Set<UUID> pendingArenaRespawns = ConcurrentHashMap.newKeySet();
    /**
     * Per-player time of the last outside-PvP warning, used by registerCooldown to space those
     * warnings 2.5 seconds apart.
     */
    private final Map<UUID, Long> outsidePvpMessageCooldown = new ConcurrentHashMap<>();
    /**
     * Epoch millisecond at which each player's combat tag ends; expired entries are dropped lazily
     * when combatRemainingMs reads them.
     */
    private final Map<UUID, Long> combatTaggedUntil = new ConcurrentHashMap<>();
    /**
     * Last blocked-exit warning per player, spaced 1.2 seconds apart.
     */
    private final Map<UUID, Long> combatExitWarningCooldown = new ConcurrentHashMap<>();
    /**
     * Last blocked-command warning per player, also spaced 1.2 seconds apart.
     */
    private final Map<UUID, Long> commandBlockWarningCooldown = new ConcurrentHashMap<>();
    /**
     * First-seen snapshot of each changed arena block, keyed by the packed coordinate from
     * blockKey and replayed by resetArena.
     */
    private final Map<Long, BlockState> trackedArenaStates = new ConcurrentHashMap<>();

    /**
     * Zero until the first arena entry or exit; tickCleanup never resets while it is still zero,
     * so an arena nobody has used is left alone.
     */
    private volatile long lastArenaActivityMs = 0L;
    /**
     * Time of the last resetArena, manual or scheduled, used by tickCleanup to space automatic
     * resets.
     */
    private volatile long lastCleanupMs = 0L;
    /**
     * Scheduler id of the cleanup task, or -1 when none is running.
     */
    private volatile int cleanupTaskId = -1;

    public PvpArenaManager(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    /* ===================== Lifecycle ===================== */

    public void start() {
        // Cancels any earlier task first so repeated start calls never leave two cleanup tasks
        // running; this also wipes all tracked players, tags and block snapshots.
        stop();
        // Tick cleanup every 30 seconds (600 ticks).
        cleanupTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            // The catch keeps one failing run from escaping the scheduled task; the failure is
            // only logged.
            try {
                tickCleanup();
            } catch (Throwable t) {
                plugin.getLogger().warning("PvP arena cleanup task failed: " + t.getMessage());
            }
        }, 600L, 600L);
    }

    public void stop() {
        if (cleanupTaskId != -1) {
            Bukkit.getScheduler().cancelTask(cleanupTaskId);
            cleanupTaskId = -1;
        }
        // Clearing trackedArenaStates discards snapshots without restoring them, so blocks changed
        // before stop stay changed unless resetArena ran first.
        playersInside.clear();
        pendingArenaRespawns.clear();
        outsidePvpMessageCooldown.clear();
        combatTaggedUntil.clear();
        combatExitWarningCooldown.clear();
        commandBlockWarningCooldown.clear();
        trackedArenaStates.clear();
    }

    /* ===================== Config helpers ===================== */

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("pvp-arena.enabled", false);
    }

    public boolean isReady() {
        // Bukkit.getWorld returns null for a world that is not loaded, which makes the arena not
        // ready even when corners are stored.
        return isEnabled() && getArenaWorld() != null && hasRegion();
    }

    public boolean isPvpRestrictedToArena() {
        return plugin.getConfig().getBoolean("pvp-arena.pvp-only-inside-arena", true);
    }

    public boolean protectArenaBuild() {
        return plugin.getConfig().getBoolean("pvp-arena.protect-build", true);
    }

    public boolean keepInventoryOnArenaDeath() {
        return plugin.getConfig().getBoolean("pvp-arena.keep-inventory", true);
    }

    public int resetDelaySeconds() {
        // Clamped to at least 30 seconds, so a config value of 5 still waits 30.
        return Math.max(30, plugin.getConfig().getInt("pvp-arena.reset-delay-seconds", 180));
    }

    public int combatTagSeconds() {
        // Clamped to at least 3 seconds; the default is 12.
        return Math.max(3, plugin.getConfig().getInt("pvp-arena.combat-tag-seconds", 12));
    }

    public boolean blockCommandsInArena() {
        return plugin.getConfig().getBoolean("pvp-arena.block-commands-in-arena", true);
    }

    public String bypassPermission() {
        return plugin.getConfig().getString("pvp-arena.bypass-permission", "megaessentials.pvparena.bypass");
    }

    /**
     * Resolves the region world by name on each call; null when the name is unset, blank or the
     * world is not loaded.
     */
    public World getArenaWorld() {
        String worldName = plugin.getConfig().getString("pvp-arena.region.world", "");
        if (worldName == null || worldName.isBlank()) return null;
        return Bukkit.getWorld(worldName);
    }

    public boolean hasRegion() {
        FileConfiguration cfg = plugin.getConfig();
        // Only the x corners and the world name are checked; the y and z values are later read
        // with getInt, which gives 0 for a missing key.
        if (!cfg.contains("pvp-arena.region.x1") || !cfg.contains("pvp-arena.region.x2")) return false;
        return !Objects.requireNonNullElse(cfg.getString("pvp-arena.region.world", ""), "").isBlank();
    }

    public boolean isInside(Location location) {
        if (location == null || location.getWorld() == null) return false;
        World world = getArenaWorld();
        if (world == null || !world.getUID().equals(location.getWorld().getUID())) return false;
        FileConfiguration cfg = plugin.getConfig();

        // Corners may be stored in either order, so each axis is normalised to min and max; bounds
        // are inclusive block coordinates, e.g. x1=10, x2=5 accepts block x 5 through 10.
        int minX = Math.min(cfg.getInt("pvp-arena.region.x1"), cfg.getInt("pvp-arena.region.x2"));
        int maxX = Math.max(cfg.getInt("pvp-arena.region.x1"), cfg.getInt("pvp-arena.region.x2"));
        int minY = Math.min(cfg.getInt("pvp-arena.region.y1"), cfg.getInt("pvp-arena.region.y2"));
        int maxY = Math.max(cfg.getInt("pvp-arena.region.y1"), cfg.getInt("pvp-arena.region.y2"));
        int minZ = Math.min(cfg.getInt("pvp-arena.region.z1"), cfg.getInt("pvp-arena.region.z2"));
        int maxZ = Math.max(cfg.getInt("pvp-arena.region.z1"), cfg.getInt("pvp-arena.region.z2"));

        // Block coordinates floor the location, so a player at x=10.9 counts as block 10.
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= minX && x <= maxX
                && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ;
    }

    public boolean isInside(Block block) {
        return block != null && isInside(block.getLocation());
    }

    /**
     * Takes the block's current state as the snapshot; a null block is passed through and ignored.
     */
    public void captureOriginalState(Block block) {
        captureOriginalState(block, block == null ? null : block.getState());
    }

    /**
     * Does nothing when build protection is off, the arena is not ready or the block lies outside;
     * callers can pass the state from before an event, otherwise the current state is taken.
     */
    public void captureOriginalState(Block block, BlockState originalState) {
        if (!protectArenaBuild() || !isReady() || block == null || !isInside(block)) return;
        BlockState snapshot = originalState != null ? originalState : block.getState();
        // computeIfAbsent keeps the first snapshot, so a block changed several times is restored
        // to its state before the first change rather than an intermediate one.
        trackedArenaStates.computeIfAbsent(blockKey(block), ignored -> snapshot);
    }

    /**
     * True only for blocks already snapshotted, that is, blocks resetArena will put back.
     */
    public boolean canEditTemporaryBlock(Block block) {
        return protectArenaBuild()
                && isReady()
                && block != null
                && isInside(block)
                && trackedArenaStates.containsKey(blockKey(block));
    }

    /* ===================== Admin config ===================== */

    public void setPos1(Location location) {
        saveCorner("x1", "y1", "z1", location);
    }

    public void setPos2(Location location) {
        saveCorner("x2", "y2", "z2", location);
    }

    /**
     * Writes one corner and overwrites the region world with this location's world, so corners set
     * in different worlds both end up tied to the later world.
     */
    private void saveCorner(String xKey, String yKey, String zKey, Location location) {
        if (location == null || location.getWorld() == null) return;
        FileConfiguration cfg = plugin.getConfig();
        cfg.set("pvp-arena.region.world", location.getWorld().getName());
        cfg.set("pvp-arena.region." + xKey, location.getBlockX());
        cfg.set("pvp-arena.region." + yKey, location.getBlockY());
        cfg.set("pvp-arena.region." + zKey, location.getBlockZ());
        plugin.saveConfig();
    }

    public void setSpawn(Location location) {
        if (location == null || location.getWorld() == null) return;
        FileConfiguration cfg = plugin.getConfig();
        cfg.set("pvp-arena.spawn.world", location.getWorld().getName());
        cfg.set("pvp-arena.spawn.x", location.getX());
        cfg.set("pvp-arena.spawn.y", location.getY());
        cfg.set("pvp-arena.spawn.z", location.getZ());
        cfg.set("pvp-arena.spawn.yaw", location.getYaw());
        cfg.set("pvp-arena.spawn.pitch", location.getPitch());
        plugin.saveConfig();
    }

    public Location getSpawnLocation() {
        FileConfiguration cfg = plugin.getConfig();
        // A blank or missing spawn world falls back to the arena world, and so does a named spawn
        // world that is not loaded.
        String spawnWorld = cfg.getString("pvp-arena.spawn.world", "");
        World world = (spawnWorld == null || spawnWorld.isBlank())
                ? getArenaWorld()
                : Bukkit.getWorld(spawnWorld);
        if (world == null) world = getArenaWorld();
        if (world == null) return null;

        // Only the x key decides whether a saved spawn exists; missing y, z, yaw or pitch read as
        // 0.
        if (cfg.contains("pvp-arena.spawn.x")) {
            return new Location(world,
                    cfg.getDouble("pvp-arena.spawn.x"),
                    cfg.getDouble("pvp-arena.spawn.y"),
                    cfg.getDouble("pvp-arena.spawn.z"),
                    (float) cfg.getDouble("pvp-arena.spawn.yaw"),
                    (float) cfg.getDouble("pvp-arena.spawn.pitch"));
        }

        // Without a saved spawn the centre block is used, e.g. x corners 10 and 20 give 15 and a
        // spawn x of 15.5; corners -20 and -11 sum to -31, which divided by 2 truncates to -15.
        int centerX = (Math.min(cfg.getInt("pvp-arena.region.x1"), cfg.getInt("pvp-arena.region.x2"))
                + Math.max(cfg.getInt("pvp-arena.region.x1"), cfg.getInt("pvp-arena.region.x2"))) / 2;
        int centerZ = (Math.min(cfg.getInt("pvp-arena.region.z1"), cfg.getInt("pvp-arena.region.z2"))
                + Math.max(cfg.getInt("pvp-arena.region.z1"), cfg.getInt("pvp-arena.region.z2"))) / 2;
        // One above the highest region layer.
        int y = Math.max(cfg.getInt("pvp-arena.region.y1"), cfg.getInt("pvp-arena.region.y2")) + 1;
        return new Location(world, centerX + 0.5, y, centerZ + 0.5);
    }

    public void setEnabled(boolean enabled) {
        plugin.getConfig().set("pvp-arena.enabled", enabled);
        plugin.saveConfig();
    }

    /* ===================== Runtime ===================== */

    public void noteArenaActivity() {
        // Recorded on every boundary cross; tickCleanup measures the reset delay from this moment.
        lastArenaActivityMs = System.currentTimeMillis();
    }

    public boolean hasBypass(Player player) {
        String permission = bypassPermission();
        // A blank permission turns the bypass off for everyone.
        return player != null && permission != null && !permission.isBlank() && player.hasPermission(permission);
    }

    public void handleBoundaryCross(Player player, Location from, Location to) {
        if (player == null || to == null) return;

        // A missing from location counts as outside, so a first move into the region still takes
        // the enter path.
        boolean wasInside = from != null && isInside(from);
        boolean isInsideNow = isInside(to);
        // Moves that stay on the same side do nothing, so messages fire only when the boundary is
        // crossed.
        if (wasInside == isInsideNow) return;

        if (isInsideNow) {
            playersInside.add(player.getUniqueId());
            noteArenaActivity();
            sendEnterMessage(player);
        } else {
            playersInside.remove(player.getUniqueId());
            noteArenaActivity();
            sendExitMessage(player);
        }
    }

    /**
     * Blocks only an inside-to-outside move by a combat-tagged player without bypass; entering or
     * moving within the region is never blocked here.
     */
    public boolean shouldBlockArenaExit(Player player, Location from, Location to) {
        if (player == null || to == null || !isReady()) return false;
        if (hasBypass(player)) return false;

        boolean wasInside = from != null && isInside(from);
        boolean isInsideNow = isInside(to);
        return wasInside && !isInsideNow && isCombatTagged(player.getUniqueId());
    }

    public void sendCombatExitBlocked(Player player) {
        if (player == null) return;
        // Per-player cooldown so repeated blocked move events do not flood chat.
        if (!registerCooldown(combatExitWarningCooldown, player.getUniqueId(), 1200L)) return;

        // combatRemainingMs also removes an expired tag; the value fills {time_left} through
        // TextUtil.niceTimeLeft.
        long remaining = combatRemainingMs(player.getUniqueId());
        String actionbar = formatCombatMessage(combatActionbar(), remaining);
        if (!actionbar.isBlank()) {
            TextUtil.actionBar(player, actionbar);
        }
        String chat = formatCombatMessage(combatChat(), remaining);
        if (!chat.isBlank()) {
            player.sendMessage(TextUtil.color(chat));
        }
    }

    public boolean shouldBlockCommands(Player player, String rawCommand) {
        if (player == null || !isReady() || !blockCommandsInArena()) return false;
        if (hasBypass(player)) return false;
        // Only the player's current position is checked, not playersInside.
        if (!isInside(player.getLocation())) return false;

        // Compares only the command label, e.g. "/MSG Steve hi" becomes "msg".
        String normalized = normalizeCommand(rawCommand);
        if (normalized.isBlank()) return false;

        List<String> allowed = plugin.getConfig().getStringList("pvp-arena.allowed-commands-while-inside");
        for (String entry : allowed) {
            String allowedNormalized = normalizeCommand(entry);
            if (allowedNormalized.isBlank()) continue;
            if (normalized.equalsIgnoreCase(allowedNormalized)) return false;
            // A namespaced label also matches on the part after the colon, so "minecraft:msg"
            // passes when "msg" is listed; allowed entries themselves are not stripped of a
            // namespace.
            int colon = normalized.indexOf(':');
            if (colon >= 0 && normalized.substring(colon + 1).equalsIgnoreCase(allowedNormalized)) {
                return false;
            }
        }
        // Anything not on the list is blocked, so an empty list blocks every command inside.
        return true;
    }

    public void sendBlockedCommandMessage(Player player) {
        if (player == null) return;
        if (!registerCooldown(commandBlockWarningCooldown, player.getUniqueId(), 1200L)) return;

        String message = blockedCommandMessage();
        if (!message.isBlank()) {
            TextUtil.actionBar(player, message);
            player.sendMessage(TextUtil.color(message));
        }
    }

    public void syncPlayerState(Player player) {
        if (player == null) return;
        // Unlike handleBoundaryCross, this neither sends messages nor updates the activity time;
        // it only makes playersInside match the current position.
        if (isInside(player.getLocation())) {
            playersInside.add(player.getUniqueId());
        } else {
            playersInside.remove(player.getUniqueId());
        }
    }

    /**
     * Clears every per-player entry; block snapshots are not per-player and stay.
     */
    public void forgetPlayer(UUID uuid) {
        if (uuid == null) return;
        playersInside.remove(uuid);
        pendingArenaRespawns.remove(uuid);
        outsidePvpMessageCooldown.remove(uuid);
        combatTaggedUntil.remove(uuid);
        combatExitWarningCooldown.remove(uuid);
        commandBlockWarningCooldown.remove(uuid);
    }

    public boolean registerOutsidePvpWarning(Player player) {
        if (player == null) return false;
        // Returns true when the warning may be sent and records the send time.
        return registerCooldown(outsidePvpMessageCooldown, player.getUniqueId(), 2500L);
    }

    public void tagCombat(Player first, Player second) {
        // Both players get the same expiry, e.g. a 12-second tag at time T ends at T + 12000; a
        // new hit overwrites an earlier expiry rather than adding to it.
        long until = System.currentTimeMillis() + (combatTagSeconds() * 1000L);
        // Players with the bypass permission are never tagged, which also keeps them out of
        // shouldBlockArenaExit.
        if (first != null && !hasBypass(first)) {
            combatTaggedUntil.put(first.getUniqueId(), until);
        }
        if (second != null && !hasBypass(second)) {
            combatTaggedUntil.put(second.getUniqueId(), until);
        }
    }

    public boolean isCombatTagged(UUID uuid) {
        return combatRemainingMs(uuid) > 0L;
    }

    public long combatRemainingMs(UUID uuid) {
        if (uuid == null) return 0L;
        Long until = combatTaggedUntil.get(uuid);
        if (until == null) return 0L;

        long remaining = until - System.currentTimeMillis();
        if (remaining <= 0L) {
            // The two-argument remove deletes the entry only if it still holds this expiry, so a
            // fresh tag written meanwhile by tagCombat is kept.
            combatTaggedUntil.remove(uuid, until);
            return 0L;
        }
        return remaining;
    }

    public void clearCombat(UUID uuid) {
        if (uuid == null) return;
        combatTaggedUntil.remove(uuid);
        // Also resets the exit warning cooldown so the next blocked exit after a new tag is
        // announced at once.
        combatExitWarningCooldown.remove(uuid);
    }

    public String outsidePvpMessage() {
        return plugin.getConfig().getString(
                "pvp-arena.messages.outside-pvp",
                "&ePvP is only enabled inside the PvP arena.");
    }

    public String enterActionbar() {
        return plugin.getConfig().getString(
                "pvp-arena.messages.enter-actionbar",
                "&cPvP Zone &8• &7Inventory is safe here.");
    }

    public String enterChat() {
        return plugin.getConfig().getString(
                "pvp-arena.messages.enter-chat",
                "&cEntered the PvP arena. &7Fight for fun — your inventory is protected here.");
    }

    public String exitActionbar() {
        return plugin.getConfig().getString(
                "pvp-arena.messages.exit-actionbar",
                "&aSafe Zone &8• &7PvP is disabled here.");
    }

    public String exitChat() {
        return plugin.getConfig().getString(
                "pvp-arena.messages.exit-chat",
                "&aLeft the PvP arena. &7PvP is disabled outside the arena.");
    }

    public String combatActionbar() {
        return plugin.getConfig().getString(
                "pvp-arena.messages.combat-actionbar",
                "&cCombat tagged &8• &7Stay in the arena for &f{time_left}&7.");
    }

    public String combatChat() {
        return plugin.getConfig().getString(
                "pvp-arena.messages.combat-chat",
                "&cYou are in combat. &7You can leave the PvP arena in &f{time_left}&7 or after you die.");
    }

    public String blockedCommandMessage() {
        return plugin.getConfig().getString(
                "pvp-arena.messages.blocked-command",
                "&eCommands are disabled while you are inside the PvP arena.");
    }

    public String deathMessage() {
        return plugin.getConfig().getString(
                "pvp-arena.messages.death",
                "&7Arena death is safe here — your items were kept.");
    }

    public String resetMessage() {
        return plugin.getConfig().getString(
                "pvp-arena.messages.reset",
                "&7The PvP arena has been cleaned up and refreshed.");
    }

    private void sendEnterMessage(Player player) {
        // The action bar text is passed on as is; only the chat line is skipped when null or
        // blank.
        TextUtil.actionBar(player, enterActionbar());
        String chat = enterChat();
        if (chat != null && !chat.isBlank()) {
            player.sendMessage(TextUtil.color(chat));
        }
    }

    private void sendExitMessage(Player player) {
        TextUtil.actionBar(player, exitActionbar());
        String chat = exitChat();
        if (chat != null && !chat.isBlank()) {
            player.sendMessage(TextUtil.color(chat));
        }
    }

    public void markArenaRespawn(UUID uuid) {
        if (uuid != null) pendingArenaRespawns.add(uuid);
    }

    /**
     * Returns true at most once per mark, since remove reports whether the entry existed.
     */
    public boolean consumeArenaRespawn(UUID uuid) {
        return uuid != null && pendingArenaRespawns.remove(uuid);
    }

    public String describeRegion() {
        World world = getArenaWorld();
        if (world == null || !hasRegion()) return "not set";
        FileConfiguration cfg = plugin.getConfig();
        // Corners are shown as stored, not sorted into min and max.
        return world.getName() + " [" + cfg.getInt("pvp-arena.region.x1") + ", " + cfg.getInt("pvp-arena.region.y1") + ", " + cfg.getInt("pvp-arena.region.z1") + "]"
                + " -> " +
                "[" + cfg.getInt("pvp-arena.region.x2") + ", " + cfg.getInt("pvp-arena.region.y2") + ", " + cfg.getInt("pvp-arena.region.z2") + "]";
    }

    public long arenaVolume() {
        if (!hasRegion()) return 0L;
        FileConfiguration cfg = plugin.getConfig();
        // Adding 1L makes each span inclusive and moves the product into long; e.g. corners 0 and
        // 9 give 10 blocks, so a 10 by 5 by 10 arena has 500 blocks.
        long dx = Math.abs(cfg.getInt("pvp-arena.region.x1") - cfg.getInt("pvp-arena.region.x2")) + 1L;
        long dy = Math.abs(cfg.getInt("pvp-arena.region.y1") - cfg.getInt("pvp-arena.region.y2")) + 1L;
        long dz = Math.abs(cfg.getInt("pvp-arena.region.z1") - cfg.getInt("pvp-arena.region.z2")) + 1L;
        return dx * dy * dz;
    }

    /* ===================== Cleanup ===================== */

    public void resetArena(boolean announceToArenaPlayers) {
        // Does nothing unless the arena is enabled and has a loaded world and stored corners.
        if (!isReady()) return;
        World world = getArenaWorld();
        if (world == null) return;

        // Remove loose entities inside the arena area (items, projectiles, orbs). Never remove players.
        for (Entity entity : world.getEntities()) {
            if (!isInside(entity.getLocation())) continue;
            if (entity instanceof Player) continue;
            // Only these entity kinds are removed; mobs and other entities inside stay.
            if (entity instanceof Item
                    || entity instanceof Projectile
                    || entity instanceof ExperienceOrb
                    || entity instanceof AreaEffectCloud
                    || entity instanceof TNTPrimed
                    || entity instanceof Fireball) {
                // A failing removal is ignored so one entity cannot stop the rest of the reset.
                try { entity.remove(); } catch (Throwable ignored) {}
            }
        }

        if (!trackedArenaStates.isEmpty()) {
            // Snapshots are copied and the map cleared before restoring, so the next round of
            // edits starts fresh; a restore that throws is logged and its snapshot is not kept.
            List<BlockState> states = new ArrayList<>(trackedArenaStates.values());
            trackedArenaStates.clear();
            for (BlockState state : states) {
                try {
                    // update(true, false) forces the stored type back even if the block changed
                    // type, without applying physics.
                    state.update(true, false);
                } catch (Throwable t) {
                    plugin.getLogger().warning("Failed to restore PvP arena block at " + state.getX() + "," + state.getY() + "," + state.getZ() + ": " + t.getMessage());
                }
            }
        }

        // The full block scan for leftover fire only runs for arenas of at most 250,000 blocks.
        if (arenaVolume() <= 250_000L) {
            // Larger arenas skip fire removal; e.g. 100 by 50 by 50 is exactly 250,000 blocks and
            // is still scanned.
            FileConfiguration cfg = plugin.getConfig();
            int minX = Math.min(cfg.getInt("pvp-arena.region.x1"), cfg.getInt("pvp-arena.region.x2"));
            int maxX = Math.max(cfg.getInt("pvp-arena.region.x1"), cfg.getInt("pvp-arena.region.x2"));
            int minY = Math.min(cfg.getInt("pvp-arena.region.y1"), cfg.getInt("pvp-arena.region.y2"));
            int maxY = Math.max(cfg.getInt("pvp-arena.region.y1"), cfg.getInt("pvp-arena.region.y2"));
            int minZ = Math.min(cfg.getInt("pvp-arena.region.z1"), cfg.getInt("pvp-arena.region.z2"));
            int maxZ = Math.max(cfg.getInt("pvp-arena.region.z1"), cfg.getInt("pvp-arena.region.z2"));

            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        Block block = world.getBlockAt(x, y, z);
                        Material type = block.getType();
                        // Remove leftover fire.
                        if (type == Material.FIRE || type == Material.SOUL_FIRE) {
                            // applyPhysics is false, so neighbouring blocks are not updated by the
                            // removal.
                            block.setType(Material.AIR, false);
                        }
                    }
                }
            }
        }

        // Manual resets stamp this too, so they postpone the next automatic reset.
        lastCleanupMs = System.currentTimeMillis();
        if (announceToArenaPlayers) {
            String msg = TextUtil.color(resetMessage());
            for (Player online : Bukkit.getOnlinePlayers()) {
                // The announcement goes by current position, not by playersInside.
                if (isInside(online.getLocation())) {
                    online.sendMessage(msg);
                }
            }
        }
    }

    private void tickCleanup() {
        if (!isReady()) return;
        if (!playersInside.isEmpty()) return; // only clean up while the arena is empty
        // Skips until an arena entry or exit has been recorded since the manager was created.
        if (lastArenaActivityMs <= 0L) return;

        long now = System.currentTimeMillis();
        long delayMs = resetDelaySeconds() * 1000L;
        // First gate: the arena must have been quiet for the full delay, e.g. 180 seconds gives
        // 180,000 ms.
        if (now - lastArenaActivityMs < delayMs) return;
        // Second gate: a third of the delay, never under 15 seconds, since the last reset; 180
        // seconds gives 60,000 ms, the minimum 30 seconds gives max(15,000, 10,000) = 15,000 ms.
        // Cleanup does not touch the activity time, so an empty arena keeps being reset at this
        // interval.
        if (now - lastCleanupMs < Math.max(15_000L, delayMs / 3L)) return;

        resetArena(false);
    }

    private String normalizeCommand(String rawCommand) {
        if (rawCommand == null) return "";
        String trimmed = rawCommand.trim();
        // A single leading slash is removed; the label ends at the first space and is lowercased
        // with Locale.ROOT so matching does not depend on the server locale.
        if (trimmed.startsWith("/")) trimmed = trimmed.substring(1);
        if (trimmed.isBlank()) return "";
        int space = trimmed.indexOf(' ');
        if (space >= 0) trimmed = trimmed.substring(0, space);
        return trimmed.toLowerCase(Locale.ROOT);
    }

    private String formatCombatMessage(String template, long remainingMs) {
        String base = template == null ? "" : template;
        // Negative remaining times are clamped to zero before formatting.
        return base.replace("{time_left}", TextUtil.niceTimeLeft(Math.max(0L, remainingMs)));
    }

    private boolean registerCooldown(Map<UUID, Long> map, UUID uuid, long cooldownMs) {
        long now = System.currentTimeMillis();
        // A player with no entry counts as last warned at time 0, so the first call always passes.
        long last = map.getOrDefault(uuid, 0L);
        if (now - last < cooldownMs) return false;
        map.put(uuid, now);
        return true;
    }

    private long blockKey(Block block) {
        // Packs the coordinates into one long: x and z keep their low 26 bits and y its low 12,
        // with x in bits 38 to 63, z in 12 to 37 and y in 0 to 11. Negative values keep their
        // two's-complement low bits, e.g. x = -1 becomes 0x3FFFFFF; block (1, 64, 2) packs to (1
        // << 38) | (2 << 12) | 64.
        long x = block.getX() & 0x3FFFFFFL;
        long y = block.getY() & 0xFFFL;
        long z = block.getZ() & 0x3FFFFFFL;
        return (x << 38) | (z << 12) | y;
    }
}
