/*
 * Tracks server-wide and per-world maintenance windows for a Bukkit plugin. Active windows live in
 * memory and in the maintenance_states table, while scheduled (pending) ones live only in memory.
 * Each window is keyed by a scope string, "server" or "world:" plus the lowercased world name, and
 * that key links the four maps. A once-per-second sync task promotes due pending entries through
 * enableServer/enableWorld, sends countdown warnings and reminders, and ends expired windows
 * through disableServer/disableWorld. Enabling kicks or relocates players who cannot bypass, and
 * every transition is announced through chat, titles, action bars and the plugin's getDiscord()
 * notifier, using text from config paths under "maintenance". Getters such as getServerState also
 * end expired windows when they read them, so a read can trigger announcements and database
 * deletes.
 */
package com.quavora.megaessentials.maintenance;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Without start(), no tick runs, so pending entries never activate and timed windows end only when
 * a getter finds them expired.
 */
public final class MaintenanceManager {
    /**
     * Scope key for the server-wide window; world keys always carry the "world:" prefix from
     * worldScope, so they cannot collide with it.
     */
    private static final String SERVER_SCOPE = "server";

    private final MegaEssentialsLite plugin;
    /**
     * Active windows by scope key. load and the enable methods fill it; the disable methods remove
     * entries one by one and also delete the database row.
     */
    private final Map<String, MaintenanceState> activeStates = new ConcurrentHashMap<>();
    /**
     * Scheduled windows by scope key, held only in memory; a new schedule for the same scope
     * replaces the old one, and load() does not touch this map.
     */
    private final Map<String, PendingMaintenance> pendingStates = new ConcurrentHashMap<>();
    /**
     * Epoch millis of the last reminder per active scope. Enabling sets it to now, so the first
     * reminder waits a full interval; load() clears it, so windows restored from the database get
     * a reminder on the first tick.
     */
    private final Map<String, Long> lastReminderMs = new ConcurrentHashMap<>();
    /**
     * Warning thresholds, in seconds, already announced for each pending scope, so each step fires
     * once; the set is removed whenever the scope is rescheduled, activated or cancelled.
     */
    private final Map<String, Set<Long>> pendingWarningStepsSent = new ConcurrentHashMap<>();

    /**
     * Bukkit task id of the repeating tick, or -1 when none is scheduled.
     */
    private int taskId = -1;

    public MaintenanceManager(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    public void start() {
        load();
        // Cancelling any previous task first means a second start() leaves one tick loop, not two.
        stopTask();
        // A delay and period of 20 ticks run tick() on the main thread about once a second at the
        // normal 20 ticks per second.
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::tick, 20L, 20L);
    }

    public void stop() {
        stopTask();
    }

    private void stopTask() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    /**
     * Reloads only active states from the database; the task and pending entries are kept.
     */
    public void reload() {
        load();
    }

    /**
     * Pending entries are handled before active ones, so a window activated in this tick is
     * already in activeStates when the expiry pass runs.
     */
    private void tick() {
        long now = System.currentTimeMillis();

        List<PendingMaintenance> due = new ArrayList<>();
        // Iterates over a copy because activatePending removes entries from pendingStates.
        for (PendingMaintenance pending : new ArrayList<>(pendingStates.values())) {
            if (pending == null) continue;
            // Due entries are collected and activated after the loop; entries not yet due may get
            // a countdown warning instead.
            if (pending.isDue(now)) {
                due.add(pending);
            } else {
                maybeSendPendingWarning(pending, now);
            }
        }
        for (PendingMaintenance pending : due) {
            activatePending(pending);
        }

        // Expired states are collected first and ended afterwards, because disabling removes them
        // from the map being iterated.
        List<MaintenanceState> expired = new ArrayList<>();
        for (MaintenanceState state : activeStates.values()) {
            if (state == null) continue;
            if (state.isExpired(now)) {
                expired.add(state);
            } else {
                maybeSendReminder(state, now);
            }
        }
        for (MaintenanceState state : expired) {
            if (state.isServer()) {
                // The "System" actor with automatic=true marks the end as timer-driven in the
                // announcements.
                disableServer("System", true);
            } else if (state.isWorld()) {
                disableWorld(state.target(), "System", true);
            }
        }
    }

    /**
     * Rebroadcasts the start announcement for an active window at most once per configured
     * interval, flagged automatic.
     */
    private void maybeSendReminder(MaintenanceState state, long now) {
        if (!plugin.getConfig().getBoolean("maintenance.announcements.enabled", true)) return;
        // The interval is at least 60 seconds: a configured 30 becomes 60, which gives a 60000 ms
        // gap. The default is 300.
        int intervalSeconds = Math.max(60, plugin.getConfig().getInt("maintenance.announcements.reminder-interval-seconds", 300));
        long last = lastReminderMs.getOrDefault(state.scopeKey(), 0L);
        // With no recorded time, the default 0 makes the gap huge, so the reminder is sent at
        // once.
        if (now - last < intervalSeconds * 1000L) return;
        lastReminderMs.put(state.scopeKey(), now);
        announce(state, true, true);
    }

    private void maybeSendPendingWarning(PendingMaintenance pending, long now) {
        if (pending == null) return;
        if (!plugin.getConfig().getBoolean("maintenance.announcements.enabled", true)) return;
        long secondsLeft = pending.secondsUntilStart(now);
        // Only positive configured steps count; if none remain, 60, 30 and 10 seconds are used.
        List<Integer> configured = plugin.getConfig().getIntegerList("maintenance.scheduling.warning-steps-seconds");
        List<Long> thresholds = new ArrayList<>();
        if (configured != null && !configured.isEmpty()) {
            for (Integer step : configured) {
                if (step != null && step > 0) thresholds.add((long) step);
            }
        }
        if (thresholds.isEmpty()) {
            thresholds = Arrays.asList(60L, 30L, 10L);
        }
        // Sorting largest first tries the earliest-reached threshold first. The fixed-size list
        // from Arrays.asList still allows sorting in place.
        thresholds.sort(Comparator.reverseOrder());
        Set<Long> sent = pendingWarningStepsSent.computeIfAbsent(pending.scopeKey(), k -> ConcurrentHashMap.newKeySet());
        // Announce at most one newly reached warning step per tick
        for (Long threshold : thresholds) {
            if (threshold == null || threshold <= 0L) continue;
            // Steps larger than the entry's initialLeadSeconds() are skipped; for example, if that
            // returns 300, a 600-second step never announces.
            if (threshold > pending.initialLeadSeconds()) continue;
            // Example with steps 60, 30 and 10, 25 seconds left and nothing sent: 60 matches first
            // and is announced. On the next tick, with 24 seconds left, 60 is already in sent, so
            // 30 fires. A warning that starts late therefore catches up one step per tick.
            if (secondsLeft <= threshold && !sent.contains(threshold)) {
                sent.add(threshold);
                // reminder=true selects the shorter 35-tick title stay and tells the notifier this
                // is a countdown step.
                announcePending(pending, false, true, secondsLeft);
                break;
            }
        }
    }

    /**
     * Turns a due pending entry into an active window.
     */
    private void activatePending(PendingMaintenance pending) {
        if (pending == null) return;
        // Removing the pending entry and its sent steps before enabling keeps a later tick from
        // activating it again.
        pendingStates.remove(pending.scopeKey());
        pendingWarningStepsSent.remove(pending.scopeKey());

        // The end time is counted from the actual activation moment; with no duration, 0 is passed
        // and enable stores it as is.
        long untilMs = pending.hasDuration() ? System.currentTimeMillis() + pending.durationMs() : 0L;
        if (pending.isServer()) {
            enableServer(untilMs, pending.reason(), pending.scheduledBy());
        } else if (pending.isWorld()) {
            enableWorld(pending.target(), untilMs, pending.reason(), pending.scheduledBy());
        }
    }

    /**
     * Replaces active states with enabled rows from maintenance_states; rows that are already
     * expired at load time are deleted instead of restored.
     */
    public synchronized void load() {
        // The maps are cleared before the database check, so with no connection the manager ends
        // with no active windows.
        activeStates.clear();
        lastReminderMs.clear();
        if (plugin.getDatabase() == null || plugin.getDatabase().connection() == null) return;

        long now = System.currentTimeMillis();
        try (PreparedStatement ps = plugin.getDatabase().connection().prepareStatement(
                "SELECT scope_key,type,target,until_ms,reason,updated_by,updated_ms FROM maintenance_states WHERE enabled=1;");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                MaintenanceState state = new MaintenanceState(
                        safe(rs.getString(1)),
                        safe(rs.getString(2)),
                        safe(rs.getString(3)),
                        rs.getLong(4),
                        safe(rs.getString(5)),
                        safe(rs.getString(6)),
                        rs.getLong(7)
                );
                if (state.isExpired(now)) {
                    deleteState(state.scopeKey());
                } else {
                    activeStates.put(state.scopeKey(), state);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and leaves whatever rows were read before it in the map.
            plugin.getLogger().warning("Failed to load maintenance states: " + e.getMessage());
        }
    }

    /**
     * Maps null columns to empty strings so a loaded state never holds null text.
     */
    private String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Both maintenance.enabled and modules.maintenance must be true; each defaults to true when
     * missing.
     */
    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("maintenance.enabled", true)
                && plugin.getConfig().getBoolean("modules.maintenance", true);
    }

    /**
     * A null sender never bypasses. Console and other non-player senders always bypass. Players
     * bypass as operators, with the fixed megaessentials.maintenance.bypass permission, or with
     * the non-blank permission configured at maintenance.bypass-permission.
     */
    public boolean canBypass(CommandSender sender) {
        if (sender == null) return false;
        if (!(sender instanceof Player)) return true;
        if (sender.isOp()) return true;
        String configured = plugin.getConfig().getString("maintenance.bypass-permission", "megaessentials.maintenance.bypass");
        return sender.hasPermission("megaessentials.maintenance.bypass")
                || (configured != null && !configured.isBlank() && sender.hasPermission(configured));
    }

    /**
     * Returns null both when no server window exists and when validate has just ended it as
     * expired.
     */
    public MaintenanceState getServerState() {
        return validate(activeStates.get(SERVER_SCOPE));
    }

    /**
     * A blank or null name gives null without a lookup; worldScope lowercases the name, so the
     * lookup ignores case.
     */
    public MaintenanceState getWorldState(String worldName) {
        if (worldName == null || worldName.isBlank()) return null;
        return validate(activeStates.get(worldScope(worldName)));
    }

    /**
     * An expired state is ended as the "System" actor with automatic=true, which removes it,
     * deletes its row and announces the end, and then null is returned. Unexpired states pass
     * through unchanged.
     */
    private MaintenanceState validate(MaintenanceState state) {
        if (state == null) return null;
        if (state.isExpired(System.currentTimeMillis())) {
            if (state.isServer()) {
                disableServer("System", true);
            } else {
                disableWorld(state.target(), "System", true);
            }
            return null;
        }
        return state;
    }

    /**
     * Builds a sorted snapshot of unexpired windows and ends expired ones along the way. The
     * server state comes from getServerState and is skipped in the loop so it is not added twice.
     */
    public Collection<MaintenanceState> activeStates() {
        List<MaintenanceState> out = new ArrayList<>();
        MaintenanceState server = getServerState();
        if (server != null) out.add(server);
        for (MaintenanceState state : new ArrayList<>(activeStates.values())) {
            if (state == null || state.isServer()) continue;
            state = validate(state);
            if (state != null) out.add(state);
        }
        // Sorting by scope key puts "server" before every "world:" key, since 's' sorts before
        // 'w'.
        out.sort(Comparator.comparing(MaintenanceState::scopeKey));
        return out;
    }

    /**
     * Pending entries are returned as stored, with no due check; null values are dropped and the
     * rest are sorted by scope key.
     */
    public Collection<PendingMaintenance> pendingStates() {
        List<PendingMaintenance> out = new ArrayList<>(pendingStates.values());
        out.removeIf(Objects::isNull);
        out.sort(Comparator.comparing(PendingMaintenance::scopeKey));
        return out;
    }

    public PendingMaintenance getPendingServer() {
        return pendingStates.get(SERVER_SCOPE);
    }

    /**
     * Same lookup rules as getWorldState, without any expiry handling.
     */
    public PendingMaintenance getPendingWorld(String worldName) {
        if (worldName == null || worldName.isBlank()) return null;
        return pendingStates.get(worldScope(worldName));
    }

    /**
     * Replaces any pending server entry with one that starts after
     * maintenance.scheduling.start-warning-seconds, which is at least 15 and defaults to 300. For
     * example, a configured 5 becomes 15, so the start is now plus 15000 ms.
     */
    public synchronized void scheduleServer(long durationMs, String reason, String by) {
        long warningSeconds = Math.max(15L, plugin.getConfig().getLong("maintenance.scheduling.start-warning-seconds", 300L));
        long now = System.currentTimeMillis();
        // Negative durations are clamped to 0, and a null actor is recorded as "Console".
        PendingMaintenance pending = new PendingMaintenance(
                SERVER_SCOPE,
                "SERVER",
                serverName(),
                now + (warningSeconds * 1000L),
                Math.max(0L, durationMs),
                normalizeReason(reason),
                by == null ? "Console" : by,
                now
        );
        pendingStates.put(SERVER_SCOPE, pending);
        // Clearing the sent steps lets a replaced schedule announce every warning step again.
        pendingWarningStepsSent.remove(SERVER_SCOPE);
        // The first announcement uses reminder=false, which selects the longer 60-tick title stay.
        announcePending(pending, false, false, pending.secondsUntilStart(now));
    }

    /**
     * Does nothing when the name matches no loaded world. Otherwise the entry is stored under the
     * scope built from the world's real name, so input with different casing maps to the same key.
     */
    public synchronized void scheduleWorld(String worldName, long durationMs, String reason, String by) {
        World world = resolveWorld(worldName);
        if (world == null) return;
        long warningSeconds = Math.max(15L, plugin.getConfig().getLong("maintenance.scheduling.start-warning-seconds", 300L));
        long now = System.currentTimeMillis();
        PendingMaintenance pending = new PendingMaintenance(
                worldScope(world.getName()),
                "WORLD",
                world.getName(),
                now + (warningSeconds * 1000L),
                Math.max(0L, durationMs),
                normalizeReason(reason),
                by == null ? "Console" : by,
                now
        );
        pendingStates.put(pending.scopeKey(), pending);
        pendingWarningStepsSent.remove(pending.scopeKey());
        announcePending(pending, false, false, pending.secondsUntilStart(now));
    }

    /**
     * Persists first, then updates memory, announces and kicks players. An untilMs below 0 is
     * stored as 0, and re-enabling an active window overwrites its row through the upsert in
     * saveState.
     */
    public synchronized void enableServer(long untilMs, String reason, String by) {
        MaintenanceState state = new MaintenanceState(SERVER_SCOPE, "SERVER", serverName(), Math.max(0L, untilMs), normalizeReason(reason), by == null ? "Console" : by, System.currentTimeMillis());
        saveState(state);
        activeStates.put(SERVER_SCOPE, state);
        // Setting the reminder time to now delays the first reminder by a full interval.
        lastReminderMs.put(state.scopeKey(), System.currentTimeMillis());
        announce(state, true, false);
        // Passing the actor's name lets kickNonBypassPlayers skip that player.
        kickNonBypassPlayers(state, by);
    }

    /**
     * Cancels a pending server entry and ends an active one. Each part is announced only if it
     * existed, so with nothing set the call only deletes the row.
     */
    public synchronized void disableServer(String by, boolean automatic) {
        PendingMaintenance pending = pendingStates.remove(SERVER_SCOPE);
        pendingWarningStepsSent.remove(SERVER_SCOPE);
        if (pending != null) {
            // The automatic flag goes in as the reminder argument, so automatic cancellations get
            // the 35-tick title stay.
            announcePending(pending, true, automatic, pending.secondsUntilStart(System.currentTimeMillis()));
        }
        MaintenanceState previous = activeStates.remove(SERVER_SCOPE);
        deleteState(SERVER_SCOPE);
        lastReminderMs.remove(SERVER_SCOPE);
        if (previous != null) {
            // The end announcement uses a copy with untilMs 0 and the disabling actor as
            // updatedBy, keeping the original reason.
            MaintenanceState ended = new MaintenanceState(SERVER_SCOPE, "SERVER", serverName(), 0L, previous.reason(), by, System.currentTimeMillis());
            announce(ended, false, automatic);
        }
    }

    /**
     * Does nothing for an unknown world. Players already in the world who cannot bypass are moved
     * out after the announcement.
     */
    public synchronized void enableWorld(String worldName, long untilMs, String reason, String by) {
        World world = resolveWorld(worldName);
        if (world == null) return;
        String scope = worldScope(world.getName());
        MaintenanceState state = new MaintenanceState(scope, "WORLD", world.getName(), Math.max(0L, untilMs), normalizeReason(reason), by == null ? "Console" : by, System.currentTimeMillis());
        saveState(state);
        activeStates.put(scope, state);
        lastReminderMs.put(scope, System.currentTimeMillis());
        announce(state, true, false);
        movePlayersOutOfWorld(state, by);
    }

    /**
     * Works even when the world is not loaded by building the scope from the raw name; worldScope
     * trims and lowercases it, so the key still matches.
     */
    public synchronized void disableWorld(String worldName, String by, boolean automatic) {
        World world = resolveWorld(worldName);
        String scope = world == null ? worldScope(worldName) : worldScope(world.getName());
        PendingMaintenance pending = pendingStates.remove(scope);
        pendingWarningStepsSent.remove(scope);
        if (pending != null) {
            announcePending(pending, true, automatic, pending.secondsUntilStart(System.currentTimeMillis()));
        }
        MaintenanceState previous = activeStates.remove(scope);
        deleteState(scope);
        lastReminderMs.remove(scope);
        if (previous != null) {
            // Uses the stored target rather than the resolved world, which may be null here.
            MaintenanceState ended = new MaintenanceState(scope, "WORLD", previous.target(), 0L, previous.reason(), by, System.currentTimeMillis());
            announce(ended, false, automatic);
        }
    }

    /**
     * True only for a window that has not expired; as a side effect, it may end an expired one.
     */
    public boolean isWorldBlocked(String worldName) {
        return getWorldState(worldName) != null;
    }

    /**
     * Uses maintenance.server-kick-lines, or a built-in default when that list is missing or
     * empty, joined with newlines. Color codes are left for the caller to convert.
     */
    public String buildServerKickMessage(MaintenanceState state) {
        List<String> lines = plugin.getConfig().getStringList("maintenance.server-kick-lines");
        if (lines == null || lines.isEmpty()) {
            lines = List.of(
                    "&7Failed to connect to the server",
                    "",
                    "&b[&3Maintenance&b]",
                    "",
                    "&cServer under maintenance!",
                    "",
                    "&a{reason}",
                    "&aPlease check back shortly.",
                    "",
                    "&7Status: &f{time_left}",
                    "&eMore info in: &f{info}"
            );
        }
        return applyPlaceholders(String.join("\n", lines), state, null);
    }

    /**
     * Moves a player who cannot bypass out of a world under maintenance and tells them why; with
     * no fallback location, the message is still sent and the player stays where they are.
     */
    public void handleJoin(Player player) {
        if (player == null || !isEnabled() || canBypass(player)) return;
        MaintenanceState state = getWorldState(player.getWorld().getName());
        if (state == null) return;
        Location fallback = resolveFallback(player, player.getWorld().getName());
        if (fallback != null) {
            player.teleport(fallback);
        }
        sendWorldBlockedMessage(player, state, fallback);
    }

    /**
     * False for null inputs, when the module is off, or for senders who can bypass.
     */
    public boolean shouldBlockWorldEntry(Player player, World world) {
        if (player == null || world == null || !isEnabled() || canBypass(player)) return false;
        return getWorldState(world.getName()) != null;
    }

    /**
     * Each chat line is sent separately after its placeholders are filled; the action bar and
     * title each depend on their own config flag.
     */
    public void sendWorldBlockedMessage(Player player, MaintenanceState state, Location fallback) {
        if (player == null || state == null) return;
        List<String> lines = plugin.getConfig().getStringList("maintenance.world-blocked-chat");
        if (lines == null || lines.isEmpty()) {
            lines = List.of(
                    "&b&lWorld Maintenance",
                    "&7The world &f{world}&7 is currently under maintenance.",
                    "&7Reason: &f{reason}",
                    "&7Status: &f{time_left}",
                    "&7You were moved to &f{fallback}&7."
            );
        }
        // Without a usable fallback location, {fallback} names the first open world or "spawn".
        String fallbackName = fallback == null || fallback.getWorld() == null ? safeFallbackName() : fallback.getWorld().getName();
        for (String line : lines) {
            player.sendMessage(TextUtil.color(applyPlaceholders(line, state, fallbackName)));
        }
        if (plugin.getConfig().getBoolean("maintenance.announcements.use-actionbar", true)) {
            TextUtil.actionBar(player, "&6World under maintenance: &f" + state.target());
        }
        if (plugin.getConfig().getBoolean("maintenance.announcements.use-title", true)) {
            // Any Throwable from sendTitle is swallowed; the chat lines and action bar were
            // already sent by this point.
            try {
                // The title fades in over 10 ticks, stays 50 and fades out over 15.
                player.sendTitle(
                        TextUtil.color("&6&lWorld Maintenance"),
                        TextUtil.color("&7" + state.target() + " is unavailable right now."),
                        10,
                        50,
                        15
                );
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Passing null excludes no world; the result is "spawn" if every loaded world is under
     * maintenance or none is loaded.
     */
    private String safeFallbackName() {
        World world = resolveFallbackWorld(null);
        return world == null ? "spawn" : world.getName();
    }

    /**
     * Kicks every online player who cannot bypass. Players who can bypass get a staff notice
     * instead, except the actor, whose name is matched ignoring case.
     */
    private void kickNonBypassPlayers(MaintenanceState state, String actorName) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online == null) continue;
            if (actorName != null && actorName.equalsIgnoreCase(online.getName()) && canBypass(online)) continue;
            if (canBypass(online)) {
                notifyStaffState(online, state, true);
                continue;
            }
            // Tries the component-based kick first and falls back to the legacy string kickPlayer
            // if it throws; if both fail, the player stays online.
            try {
                online.kick(TextUtil.component(buildServerKickMessage(state)));
            } catch (Throwable t) {
                try {
                    online.kickPlayer(TextUtil.color(buildServerKickMessage(state)));
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Acts only on players in the resolved world and returns at once if that world is no longer
     * loaded.
     */
    private void movePlayersOutOfWorld(MaintenanceState state, String actorName) {
        World world = resolveWorld(state.target());
        if (world == null) return;
        for (Player online : world.getPlayers()) {
            if (online == null) continue;
            if (canBypass(online)) {
                notifyStaffState(online, state, true);
                continue;
            }
            Location fallback = resolveFallback(online, world.getName());
            if (fallback != null) online.teleport(fallback);
            sendWorldBlockedMessage(online, state, fallback);
        }
    }

    private void notifyStaffState(Player player, MaintenanceState state, boolean started) {
        if (player == null || state == null) return;
        String label = state.isServer() ? "server" : "world " + state.target();
        player.sendMessage(TextUtil.color("&8[&bMaintenance&8] &7" + (started ? "Enabled" : "Disabled") + " for &f" + label + "&7. You can bypass it."));
    }

    /**
     * Tries, in order, the plugin's configured spawn, the data store spawn, then a fallback
     * world's spawn. Each candidate is rejected if it lies in the blocked world (compared ignoring
     * case) or in any other world under maintenance, and null is returned when all of them fail.
     */
    public Location resolveFallback(Player player, String blockedWorldName) {
        Location configured = plugin.getConfiguredSpawn();
        if (configured != null && configured.getWorld() != null
                && !configured.getWorld().getName().equalsIgnoreCase(blockedWorldName)
                && getWorldState(configured.getWorld().getName()) == null) {
            // Returning a clone keeps callers from changing the stored spawn through the returned
            // location.
            return configured.clone();
        }
        Location dataSpawn = plugin.getDataStore() == null ? null : plugin.getDataStore().getSpawn();
        if (dataSpawn != null && dataSpawn.getWorld() != null
                && !dataSpawn.getWorld().getName().equalsIgnoreCase(blockedWorldName)
                && getWorldState(dataSpawn.getWorld().getName()) == null) {
            return dataSpawn.clone();
        }
        World fallbackWorld = resolveFallbackWorld(blockedWorldName);
        if (fallbackWorld != null) return fallbackWorld.getSpawnLocation();
        return null;
    }

    /**
     * Prefers maintenance.world-fallback-world when it resolves, is not the blocked world and has
     * no active window. Otherwise it returns the first world from Bukkit.getWorlds() that passes
     * the same checks.
     */
    private World resolveFallbackWorld(String blockedWorldName) {
        String configuredName = plugin.getConfig().getString("maintenance.world-fallback-world", "");
        if (configuredName != null && !configuredName.isBlank()) {
            World configured = resolveWorld(configuredName);
            if (configured != null && (blockedWorldName == null || !configured.getName().equalsIgnoreCase(blockedWorldName))
                    && getWorldState(configured.getName()) == null) {
                return configured;
            }
        }
        for (World world : Bukkit.getWorlds()) {
            if (world == null) continue;
            if (blockedWorldName != null && world.getName().equalsIgnoreCase(blockedWorldName)) continue;
            if (getWorldState(world.getName()) != null) continue;
            return world;
        }
        return null;
    }

    /**
     * Tries an exact match first, then a case-insensitive scan, so "Nether" finds a world named
     * "nether".
     */
    private World resolveWorld(String name) {
        if (name == null || name.isBlank()) return null;
        World exact = Bukkit.getWorld(name);
        if (exact != null) return exact;
        for (World world : Bukkit.getWorlds()) {
            if (world != null && world.getName().equalsIgnoreCase(name)) return world;
        }
        return null;
    }

    /**
     * Example: " My_World " becomes "world:my_world". Locale.ROOT keeps lowercasing the same under
     * any server locale, and a null name yields "world:".
     */
    private String worldScope(String worldName) {
        return "world:" + (worldName == null ? "" : worldName.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Blank or null reasons fall back to maintenance.default-reason.
     */
    private String normalizeReason(String reason) {
        if (reason != null && !reason.isBlank()) return reason;
        return plugin.getConfig().getString("maintenance.default-reason", "We're performing updates and improvements right now.");
    }

    public String formatTimeLeft(MaintenanceState state) {
        if (state == null || !state.hasTimer()) return "Until staff finish the maintenance";
        // Clamped at 0, so an overdue window never shows negative time.
        long diff = Math.max(0L, state.untilMs() - System.currentTimeMillis());
        return TextUtil.niceTimeLeft(diff);
    }

    /**
     * Formats the end time in the server's default zone as yyyy-MM-dd HH:mm, building a new
     * formatter on each call.
     */
    public String formatUntil(MaintenanceState state) {
        if (state == null || !state.hasTimer()) return "Unknown";
        ZoneId zone = ZoneId.systemDefault();
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zone);
        return fmt.format(Instant.ofEpochMilli(state.untilMs()));
    }

    /**
     * Zero or a negative value means no set duration.
     */
    public String formatDuration(long durationMs) {
        if (durationMs <= 0L) return "Until staff finish the maintenance";
        return TextUtil.niceTimeLeft(durationMs);
    }

    public String formatStartIn(PendingMaintenance pending) {
        if (pending == null) return "Unknown";
        return TextUtil.niceTimeLeft(pending.millisUntilStart(System.currentTimeMillis()));
    }

    /**
     * Fills {server}, {world}, {reason}, {starts_in}, {starts_at}, {duration}, {info} and {by}
     * from the pending entry; with a null entry, each takes a generic default.
     */
    private String applyPendingPlaceholders(String input, PendingMaintenance pending) {
        String server = serverName();
        String info = plugin.getConfig().getString("maintenance.info-link", "discord.gg/yourserver");
        String out = input == null ? "" : input;
        String world = pending == null ? "world" : pending.target();
        String by = pending == null ? "Console" : pending.scheduledBy();
        String reason = pending == null ? normalizeReason(null) : pending.reason();
        String startsIn = pending == null ? "Unknown" : formatStartIn(pending);
        String duration = pending == null ? "Unknown" : formatDuration(pending.durationMs());
        ZoneId zone = ZoneId.systemDefault();
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zone);
        String startsAt = pending == null ? "Unknown" : fmt.format(Instant.ofEpochMilli(pending.startsAtMs()));
        return out.replace("{server}", server)
                .replace("{world}", world)
                .replace("{reason}", reason)
                .replace("{starts_in}", startsIn)
                .replace("{starts_at}", startsAt)
                .replace("{duration}", duration)
                .replace("{info}", info == null ? "" : info)
                .replace("{by}", by);
    }

    /**
     * Same approach for active states, with {time_left}, {until} and {fallback} instead. Time
     * values are computed at call time, and a null fallbackName is replaced by safeFallbackName().
     */
    private String applyPlaceholders(String input, MaintenanceState state, String fallbackName) {
        String server = serverName();
        String timeLeft = formatTimeLeft(state);
        String until = formatUntil(state);
        String info = plugin.getConfig().getString("maintenance.info-link", "discord.gg/yourserver");
        String world = state == null ? "world" : state.target();
        String by = state == null ? "Console" : state.updatedBy();
        String reason = state == null ? normalizeReason(null) : state.reason();
        String out = input == null ? "" : input;
        out = out.replace("{server}", server)
                .replace("{world}", world)
                .replace("{reason}", reason)
                .replace("{time_left}", timeLeft)
                .replace("{until}", until)
                .replace("{info}", info == null ? "" : info)
                .replace("{by}", by)
                .replace("{fallback}", fallbackName == null ? safeFallbackName() : fallbackName);
        return out;
    }

    /**
     * Uses the plugin display name, or "Minecraft Server" if it is missing or blank.
     */
    private String serverName() {
        String name = plugin.getServerDisplayName();
        return name == null || name.isBlank() ? "Minecraft Server" : name;
    }

    /**
     * The getDiscord() notifier is called before the announcements.enabled check, so it still runs
     * when in-game announcements are off; its errors are swallowed.
     */
    private void announcePending(PendingMaintenance pending, boolean cancelled, boolean reminder, long secondsUntilStart) {
        if (pending == null) return;
        if (plugin.getDiscord() != null) {
            try {
                plugin.getDiscord().sendMaintenanceScheduleAnnouncement(pending, cancelled, reminder, secondsUntilStart);
            } catch (Throwable ignored) {
            }
        }
        if (!plugin.getConfig().getBoolean("maintenance.announcements.enabled", true)) return;

        String titlePath;
        String subtitlePath;
        String chatPath;
        String actionBar;
        // Cancelled and scheduled notices read separate server and world config paths, while the
        // action bar text is built here rather than read from config.
        if (cancelled) {
            titlePath = pending.isServer() ? "maintenance.announcements.server-cancel-title" : "maintenance.announcements.world-cancel-title";
            subtitlePath = pending.isServer() ? "maintenance.announcements.server-cancel-subtitle" : "maintenance.announcements.world-cancel-subtitle";
            chatPath = pending.isServer() ? "maintenance.announcements.server-cancel-chat" : "maintenance.announcements.world-cancel-chat";
            actionBar = pending.isServer() ? "&aScheduled server maintenance cancelled" : "&aScheduled maintenance cancelled for &f" + pending.target();
        } else {
            titlePath = pending.isServer() ? "maintenance.announcements.server-scheduled-title" : "maintenance.announcements.world-scheduled-title";
            subtitlePath = pending.isServer() ? "maintenance.announcements.server-scheduled-subtitle" : "maintenance.announcements.world-scheduled-subtitle";
            chatPath = pending.isServer() ? "maintenance.announcements.server-scheduled-chat" : "maintenance.announcements.world-scheduled-chat";
            // secondsUntilStart is converted to millis and clamped at 0 before formatting.
            actionBar = pending.isServer()
                    ? "&6Server maintenance starts in &f" + TextUtil.niceTimeLeft(Math.max(0L, secondsUntilStart * 1000L))
                    : "&6" + pending.target() + " maintenance starts in &f" + TextUtil.niceTimeLeft(Math.max(0L, secondsUntilStart * 1000L));
        }

        // The defaults apply only when a path is missing; a title that is present but blank
        // suppresses the title below.
        String title = applyPendingPlaceholders(plugin.getConfig().getString(titlePath, cancelled ? "&a&lMaintenance Cancelled" : "&6&lMaintenance Starting Soon"), pending);
        String subtitle = applyPendingPlaceholders(plugin.getConfig().getString(subtitlePath, cancelled ? "&7The scheduled maintenance has been cancelled." : "&7Starts in &f{starts_in}"), pending);
        List<String> chatLines = plugin.getConfig().getStringList(chatPath);
        // Built-in chat lines are used when the configured list is missing or empty.
        if (chatLines == null || chatLines.isEmpty()) {
            if (cancelled) {
                chatLines = pending.isServer()
                        ? List.of("&8&m----------------------------------------", "&b&lMaintenance &8» &aScheduled server maintenance has been cancelled.", "&8&m----------------------------------------")
                        : List.of("&8&m----------------------------------------", "&b&lMaintenance &8» &aScheduled maintenance for &f{world}&a has been cancelled.", "&8&m----------------------------------------");
            } else {
                chatLines = pending.isServer()
                        ? List.of("&8&m----------------------------------------", "&b&lMaintenance &8» &6Server maintenance starts in &f{starts_in}&6.", "&7Reason: &f{reason}", "&7Estimated duration: &f{duration}", "&7More info: &f{info}", "&8&m----------------------------------------")
                        : List.of("&8&m----------------------------------------", "&b&lMaintenance &8» &6World maintenance starts for &f{world}&6 in &f{starts_in}&6.", "&7Reason: &f{reason}", "&7Estimated duration: &f{duration}", "&8&m----------------------------------------");
            }
        }

        // Each online player gets chat, title and action bar according to the use-chat, use-title
        // and use-actionbar flags.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online == null) continue;
            if (plugin.getConfig().getBoolean("maintenance.announcements.use-chat", true)) {
                for (String line : chatLines) {
                    online.sendMessage(TextUtil.color(applyPendingPlaceholders(line, pending)));
                }
            }
            if (plugin.getConfig().getBoolean("maintenance.announcements.use-title", true) && !title.isBlank()) {
                try {
                    // The title stays 35 ticks for reminders and 60 otherwise, with a 10-tick
                    // fade-in and a 15-tick fade-out.
                    online.sendTitle(TextUtil.color(title), TextUtil.color(subtitle), 10, reminder ? 35 : 60, 15);
                } catch (Throwable ignored) {
                }
            }
            if (plugin.getConfig().getBoolean("maintenance.announcements.use-actionbar", true)) {
                TextUtil.actionBar(online, applyPendingPlaceholders(actionBar, pending));
            }
        }
    }

    /**
     * Announces the start and end of active windows; automatic is only forwarded to the notifier.
     * Title and subtitle default to empty, so no title shows unless one is configured.
     */
    private void announce(MaintenanceState state, boolean started, boolean automatic) {
        if (state == null) return;
        if (plugin.getDiscord() != null) {
            try {
                plugin.getDiscord().sendMaintenanceAnnouncement(state, started, automatic);
            } catch (Throwable ignored) {
            }
        }
        if (!plugin.getConfig().getBoolean("maintenance.announcements.enabled", true)) return;
        String prefix = plugin.getConfig().getString("prefix", "&b&lMEGA&f&lESS &8» &r");
        String titlePath = state.isServer()
                ? (started ? "maintenance.announcements.server-start-title" : "maintenance.announcements.server-end-title")
                : (started ? "maintenance.announcements.world-start-title" : "maintenance.announcements.world-end-title");
        String subtitlePath = state.isServer()
                ? (started ? "maintenance.announcements.server-start-subtitle" : "maintenance.announcements.server-end-subtitle")
                : (started ? "maintenance.announcements.world-start-subtitle" : "maintenance.announcements.world-end-subtitle");
        String chatPath = state.isServer()
                ? (started ? "maintenance.announcements.server-start-chat" : "maintenance.announcements.server-end-chat")
                : (started ? "maintenance.announcements.world-start-chat" : "maintenance.announcements.world-end-chat");

        String title = applyPlaceholders(plugin.getConfig().getString(titlePath, ""), state, null);
        String subtitle = applyPlaceholders(plugin.getConfig().getString(subtitlePath, ""), state, null);
        List<String> chatLines = plugin.getConfig().getStringList(chatPath);
        String actionBar = started
                ? (state.isServer() ? "&cServer maintenance is active" : "&6" + state.target() + " is under maintenance")
                : (state.isServer() ? "&aServer maintenance has ended" : "&a" + state.target() + " has reopened");

        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online == null) continue;
            if (plugin.getConfig().getBoolean("maintenance.announcements.use-chat", true)) {
                if (chatLines != null && !chatLines.isEmpty()) {
                    for (String line : chatLines) {
                        online.sendMessage(TextUtil.color(applyPlaceholders(line, state, null)));
                    }
                } else {
                    // Without configured chat lines, only a short prefixed line is sent.
                    online.sendMessage(TextUtil.color(prefix + (started ? "&6Maintenance update" : "&aMaintenance update")));
                }
            }
            if (plugin.getConfig().getBoolean("maintenance.announcements.use-title", true) && !title.isBlank()) {
                try {
                    online.sendTitle(TextUtil.color(title), TextUtil.color(subtitle), 10, 50, 15);
                } catch (Throwable ignored) {
                }
            }
            if (plugin.getConfig().getBoolean("maintenance.announcements.use-actionbar", true)) {
                TextUtil.actionBar(online, actionBar);
            }
        }
    }

    /**
     * handleJoin is scheduled for the next tick instead of run now. It checks the state again, so
     * a window that ended in the meantime is ignored.
     */
    public void sendJoinReminder(Player player) {
        if (player == null) return;
        MaintenanceState world = getWorldState(player.getWorld().getName());
        if (world != null && !canBypass(player)) {
            Bukkit.getScheduler().runTask(plugin, () -> handleJoin(player));
        }
        // This flag turns off join notices only; the world relocation above does not depend on it.
        if (!plugin.getConfig().getBoolean("maintenance.announcements.announce-on-join", true)) return;
        PendingMaintenance pendingServer = getPendingServer();
        if (pendingServer != null) {
            player.sendMessage(TextUtil.color("&8[&bMaintenance&8] &7Server maintenance starts in &f" + formatStartIn(pendingServer) + "&7."));
            player.sendMessage(TextUtil.color("&8[&bMaintenance&8] &7Reason: &f" + pendingServer.reason()));
        }
        if (getServerState() != null) {
            player.sendMessage(TextUtil.color("&8[&bMaintenance&8] &7Server maintenance is currently active."));
        }
        PendingMaintenance pendingWorld = getPendingWorld(player.getWorld().getName());
        // Players who can bypass are not told about a world's pending window, but they are told
        // about the server's.
        if (pendingWorld != null && !canBypass(player)) {
            player.sendMessage(TextUtil.color("&8[&bMaintenance&8] &7This world enters maintenance in &f" + formatStartIn(pendingWorld) + "&7."));
        }
    }

    /**
     * Upserts by scope_key, always with enabled=1. Ending a window deletes the row rather than
     * writing enabled=0, and load() reads only rows with enabled=1.
     */
    private void saveState(MaintenanceState state) {
        if (plugin.getDatabase() == null || plugin.getDatabase().connection() == null || state == null) return;
        try (PreparedStatement ps = plugin.getDatabase().connection().prepareStatement(
                "INSERT INTO maintenance_states(scope_key,type,target,enabled,until_ms,reason,updated_by,updated_ms)\n" +
                        "VALUES(?,?,?,?,?,?,?,?)\n" +
                        "ON CONFLICT(scope_key) DO UPDATE SET type=excluded.type,target=excluded.target,enabled=excluded.enabled,until_ms=excluded.until_ms,reason=excluded.reason,updated_by=excluded.updated_by,updated_ms=excluded.updated_ms;\n")) {
            ps.setString(1, state.scopeKey());
            ps.setString(2, state.type());
            ps.setString(3, state.target());
            ps.setInt(4, 1);
            ps.setLong(5, state.untilMs());
            ps.setString(6, state.reason());
            ps.setString(7, state.updatedBy());
            ps.setLong(8, state.updatedMs());
            ps.executeUpdate();
        } catch (Exception e) {
            // Errors are only logged. The caller still updates memory, so memory and table can
            // differ until the next successful save.
            plugin.getLogger().warning("Failed to save maintenance state: " + e.getMessage());
        }
    }

    /**
     * Returns without action for a null or blank key or a missing connection; errors are logged
     * without a retry.
     */
    private void deleteState(String scopeKey) {
        if (plugin.getDatabase() == null || plugin.getDatabase().connection() == null || scopeKey == null || scopeKey.isBlank()) return;
        try (PreparedStatement ps = plugin.getDatabase().connection().prepareStatement("DELETE FROM maintenance_states WHERE scope_key=?;")) {
            ps.setString(1, scopeKey);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to clear maintenance state: " + e.getMessage());
        }
    }
}
