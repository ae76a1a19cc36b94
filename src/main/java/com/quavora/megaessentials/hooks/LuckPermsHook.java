/*
 * Connects to LuckPerms when it is installed and turns each player's prefix, suffix and
 * "max-homes" meta value into data the rest of the plugin reads. tryHook must run first: it
 * fetches the API from the Bukkit services manager and subscribes to user data recalculation.
 * Until it succeeds, api stays null and every reader returns defaults. Prefixes and suffixes are
 * memoised per UUID in a concurrent map, filled lazily by getMeta or eagerly by warmCache. Each
 * recalculation event drops and refills the entry, and when the host is the Lite plugin it also
 * marks the name dirty and reapplies name and nickname on the main thread through reflection.
 */
package com.quavora.megaessentials.hooks;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsHook {
    private final JavaPlugin plugin;
    private LuckPerms api;
    /**
     * Per-player prefix and suffix, with nulls already replaced by "". It holds only users
     * LuckPerms had loaded when read, and an entry stays until dropCache removes it, so the event
     * callback can replace entries while other code reads them.
     */
    private final Map<UUID, Meta> cache = new ConcurrentHashMap<>();

    /** Class name of the MegaEssentialsLite main plugin class. */
    private static final String LITE_CANONICAL_FQN = "com.quavora.megaessentials.MegaEssentialsLite";

    public LuckPermsHook(JavaPlugin plugin){ this.plugin = plugin; }

    public void tryHook() {
        // Only the plugin's presence is checked here. The API object comes from the services
        // manager below, which gives null if LuckPerms registered no service, and that leads to
        // the warning branch.
        Plugin lp = Bukkit.getPluginManager().getPlugin("LuckPerms");
        if (lp == null) { plugin.getLogger().info("LuckPerms not found - chat will not use prefixes/suffixes."); return; }
        try {
            api = Bukkit.getServicesManager().load(LuckPerms.class);
            if (api != null) {
                plugin.getLogger().info("Hooked into LuckPerms.");
                try {
                    // Listen for LP user data recalculation and refresh caches and name indicators
                    api.getEventBus().subscribe(plugin, UserDataRecalculateEvent.class, e -> {
                        try {
                            final UUID u = e.getUser().getUniqueId();
                            // Re-warm cache synchronously
                            dropCache(u);
                            // dropCache runs first so that a warmCache that finds no loaded user
                            // or fails leaves no stale entry behind; the next getMeta then
                            // re-reads or falls back to empty strings.
                            warmCache(u);
                            // Mark the player's name as dirty
                            try { if (plugin.getClass().getName().equals(LITE_CANONICAL_FQN)) {
                                    // getRuntime exists on MegaEssentialsLite; use reflection for access
                                    Object runtime = plugin.getClass().getMethod("getRuntime").invoke(plugin);
                                    // Reads the public field dirtyNames of the object returned by
                                    // getRuntime. Any reflective failure is swallowed, so the
                                    // cache refresh above still stands.
                                    @SuppressWarnings("unchecked") Set<UUID> dirty = (Set<UUID>) runtime.getClass().getField("dirtyNames").get(runtime);
                                    dirty.add(u);
                                } } catch (Throwable ignored) {}
                            // The player lookup and name changes are deferred to the server main
                            // thread, where Bukkit entity state is meant to be touched. Only the
                            // UUID is captured, so a player who left before the task runs is
                            // skipped.
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                try { Player p = Bukkit.getPlayer(u); if (p != null) {
                                        // If running MegaEssentialsLite, call its updatePlayerName via reflection
                                        if (plugin.getClass().getName().equals(LITE_CANONICAL_FQN)) {
                                            // Each reflective call has its own try, so a failing
                                            // updatePlayerName still lets the nickname step below
                                            // run.
                                            try { plugin.getClass().getMethod("updatePlayerName", Player.class).invoke(plugin, p); } catch (Throwable ignored) {}
                                            // and keep a nickname applied over it, as AfkManager.restoreNames does
                                            try { Object nicks = plugin.getClass().getMethod("getNickManager").invoke(plugin); if (nicks != null) nicks.getClass().getMethod("applyNick", Player.class).invoke(nicks, p); } catch (Throwable ignored) {}
                                        }
                                    } } catch (Throwable ignored) {}
                            });
                        } catch (Throwable t) { /* ignore */ }
                    });
                } catch (Throwable t) { /* ignore */ }
            } else plugin.getLogger().warning("LuckPerms detected but API not available.");
        } catch (Throwable t) { plugin.getLogger().warning("Failed to hook LuckPerms: "+t.getMessage()); }
    }

    /**
     * True only after tryHook found both the LuckPerms plugin and its registered API service.
     */
    public boolean isHooked(){ return api != null; }
    public LuckPerms getApi(){ return api; }

    /** Force-refresh cache from LuckPerms for the user. */
    public void warmCache(UUID uuid) {
        if (api == null) return;
        try {
            // getUser returns only users LuckPerms currently has loaded, so an offline or
            // not-yet-loaded player gives null and nothing is cached.
            User user = api.getUserManager().getUser(uuid);
            if (user == null) return;
            CachedMetaData meta = user.getCachedData().getMetaData();
            cache.put(uuid, new Meta(meta.getPrefix()==null?"":meta.getPrefix(), meta.getSuffix()==null?"":meta.getSuffix()));
        } catch (Throwable ignored) {}
    }

    /** Drop cached entry so we re-read fresh on next call. */
    public void dropCache(UUID uuid) { cache.remove(uuid); }

    /**
     * Returns the cached Meta if there is one, otherwise reads it from LuckPerms and caches it,
     * otherwise a fresh Meta("", ""). That last Meta is not cached, so a later call retries once
     * the user is loaded; callers never receive null.
     */
    public Meta getMeta(UUID uuid) {
        // Try cache first
        Meta m = cache.get(uuid);
        if (m != null) return m;
        if (api != null) {
            try {
                User user = api.getUserManager().getUser(uuid);
                if (user != null) {
                    CachedMetaData md = user.getCachedData().getMetaData();
                    m = new Meta(md.getPrefix()==null?"":md.getPrefix(), md.getSuffix()==null?"":md.getSuffix());
                    cache.put(uuid, m);
                    return m;
                }
            } catch (Throwable ignored) {}
        }
        return new Meta("", "");
    }

    /**
     * The fallback is 3, or homes.max-homes-per-player from the Lite plugin's config. A LuckPerms
     * "max-homes" meta value overrides it: "5" returns 5, a missing or blank value returns the
     * fallback, and "abc" makes parseInt throw, so the catch returns the fallback too.
     */
    public int getMaxHomes(UUID uuid) {
        // Read default from config only when running inside MegaEssentialsLite
        int fallback = 3;
        try {
            if (plugin.getClass().getName().equals(LITE_CANONICAL_FQN)) {
                // plugin class is the Lite plugin; call getConfig() reflectively
                var cfg = plugin.getClass().getMethod("getConfig").invoke(plugin);
                // cfg is a FileConfiguration instance; call getInt via reflection
                var getIntMethod = cfg.getClass().getMethod("getInt", String.class, int.class);
                fallback = (int) getIntMethod.invoke(cfg, "homes.max-homes-per-player", 3);
            }
        } catch (Throwable ignored) {}
        if (api == null || uuid == null) return fallback;
        try {
            User user = api.getUserManager().getUser(uuid);
            if (user == null) return fallback;
            String v = user.getCachedData().getMetaData().getMetaValue("max-homes");
            if (v == null || v.isBlank()) return fallback;
            return Integer.parseInt(v);
        } catch (Throwable ignored) { return fallback; }
    }

    /**
     * Prefix and suffix as LuckPerms gave them, still unformatted; neither is null when this class
     * builds the record.
     */
    public record Meta(String prefix, String suffix){}
}
