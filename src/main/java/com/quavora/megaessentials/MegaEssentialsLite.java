/*
 * Runs this plugin's startup, reload and shutdown, and shares the objects it builds through
 * getters. onEnable follows a set order: it updates and loads the main config and the shop config,
 * opens the database and DataStore, then builds the economy, hooks, managers, commands and
 * listeners. It then registers the Vault, PlaceholderAPI and ProtocolLib integrations only when
 * those plugins are present, sets up players who are already online, and starts the repeating
 * tasks. reloadAll rebuilds the parts that depend on config while keeping the database and
 * DataStore open. onDisable stops each component on its own so that one failure does not block the
 * rest, then saves the DataStore before it closes the database.
 */
package com.quavora.megaessentials;

import com.quavora.megaessentials.commands.CommandRouter;
import com.quavora.megaessentials.data.DataStore;
import com.quavora.megaessentials.db.Database;
import com.quavora.megaessentials.discord.DiscordBridge;
import com.quavora.megaessentials.economy.EconomyListener;
import com.quavora.megaessentials.economy.EconomyService;
import com.quavora.megaessentials.economy.TradeManager;
import com.quavora.megaessentials.hooks.LuckPermsHook;
import com.quavora.megaessentials.hooks.MegaPlaceholders;
import com.quavora.megaessentials.listeners.AchievementListener;
import com.quavora.megaessentials.listeners.BackListener;
import com.quavora.megaessentials.listeners.BannedLoginMessageListener;
import com.quavora.megaessentials.listeners.ChatListener;
import com.quavora.megaessentials.listeners.ClientBrandBlocker;
import com.quavora.megaessentials.listeners.CommandLogListener;
import com.quavora.megaessentials.listeners.DimensionLockListener;
import com.quavora.megaessentials.listeners.EntityNamingListener;
import com.quavora.megaessentials.listeners.PlayerListener;
import com.quavora.megaessentials.listeners.PortalHologramListener;
import com.quavora.megaessentials.listeners.ProtocolCreativeTabsGuard;
import com.quavora.megaessentials.listeners.ProtectionListener;
import com.quavora.megaessentials.listeners.PvpArenaListener;
import com.quavora.megaessentials.listeners.RestrictedCreativeListener;
import com.quavora.megaessentials.listeners.VanishListener;
import com.quavora.megaessentials.locks.DimensionLockDiscordAnnouncer;
import com.quavora.megaessentials.locks.DimensionLockManager;
import com.quavora.megaessentials.locks.HologramManager;
import com.quavora.megaessentials.maintenance.MaintenanceListener;
import com.quavora.megaessentials.maintenance.MaintenanceManager;
import com.quavora.megaessentials.manager.AfkManager;
import com.quavora.megaessentials.manager.BroadcastManager;
import com.quavora.megaessentials.manager.NickManager;
import com.quavora.megaessentials.proxy.ProxySupport;
import com.quavora.megaessentials.pvp.PvpArenaManager;
import com.quavora.megaessentials.state.RuntimeState;
import com.quavora.megaessentials.util.ConfigUpdater;
import com.quavora.megaessentials.util.ConfigValidator;
import com.quavora.megaessentials.util.Messages;
import com.quavora.megaessentials.util.TeleportQueue;
import com.quavora.megaessentials.util.TextUtil;
import com.quavora.megaessentials.vault.VaultEconomyHook;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class MegaEssentialsLite extends JavaPlugin {

    /**
     * Every field below except runtime is assigned in onEnable or later, so the getters return
     * null if they are called before startup.
     */
    private Database database;
    private DataStore dataStore;
    private EconomyService economy;
    private DiscordBridge discord;
    private LuckPermsHook luckPerms;
    private MegaPlaceholders placeholders;
    /**
     * Holds the shop YAML in memory; getShopConfig loads it on demand if it is still null.
     */
    private FileConfiguration shopConfig;

    /**
     * Created when the plugin object is constructed rather than in onEnable, so it exists before
     * startup and is the same instance across reloadAll calls.
     */
    private final RuntimeState runtime = new RuntimeState();
    private DimensionLockManager dimensionLocks;
    private HologramManager holograms;
    /**
     * onEnable builds this only when dimension-locks.enabled is true, so it can stay null;
     * onDisable checks for that.
     */
    private DimensionLockDiscordAnnouncer lockAnnouncer;
    private MaintenanceManager maintenance;
    private AfkManager afkManager;
    private BroadcastManager broadcastManager;
    private NickManager nickManager;
    private TeleportQueue teleportQueue;
    private TradeManager tradeManager;
    private ProxySupport proxySupport;
    private PvpArenaManager pvpArena;
    /**
     * Assigned only when ProtocolLib is installed. It is set before start() is called, so it can
     * be non-null even if starting failed.
     */
    private ProtocolCreativeTabsGuard creativeTabsGuard;

    @Override
    public void onEnable() {
        // Start time for the "enabled in Nms" line logged at the end.
        long startMs = System.currentTimeMillis();

        // ----- Bootstrap -----
        saveDefaultConfig();
        // The updater runs before reloadConfig so that whatever it writes to config.yml on disk is
        // what gets read into memory.
        ConfigUpdater.update(this);
        reloadConfig();
        // The shop file name comes from the freshly reloaded config, defaulting to shop.yml.
        // reloadShopConfig reads the same key, so it must run after this line.
        ConfigUpdater.updateYamlResource(this, getConfig().getString("economy.shop-config-file", "shop.yml"));
        reloadShopConfig();

        Messages.init(this);

        // ----- Storage -----
        database = new Database(this);
        // The database is initialized before the DataStore is built on it and loaded.
        database.init();
        dataStore = new DataStore(database);
        dataStore.load();
        nickManager = new NickManager(this);
        nickManager.load();
        // Restore persistent god/fly sets
        runtime.godMode.addAll(dataStore.getAllGodEnabled());
        runtime.flyMode.addAll(dataStore.getAllFlyEnabled());

        // ----- Economy -----
        economy = new EconomyService(this, database, dataStore);
        economy.load();

        // ----- Hooks -----
        luckPerms = new LuckPermsHook(this);
        luckPerms.tryHook();

        proxySupport = new ProxySupport(this);
        proxySupport.start();

        discord = new DiscordBridge(this);
        discord.start();

        maintenance = new MaintenanceManager(this);
        maintenance.start();

        // These managers are only constructed here. afkManager and broadcastManager are not
        // started until after the online-player setup further down.
        afkManager = new AfkManager(this);
        broadcastManager = new BroadcastManager(this);
        teleportQueue = new TeleportQueue(this);
        tradeManager = new TradeManager(this);
        pvpArena = new PvpArenaManager(this);
        pvpArena.start();

        // ----- Commands -----
        CommandRouter router = new CommandRouter(this);
        router.registerAll();

        // ----- Dimension locks & holograms -----
        dimensionLocks = new DimensionLockManager(this);
        // HologramManager is given the lock manager, so the lock manager must exist first. The
        // holograms are constructed whether or not locks are enabled, but only started when they
        // are.
        holograms = new HologramManager(this, dimensionLocks);

        // ----- Listeners -----
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        Bukkit.getPluginManager().registerEvents(new EconomyListener(this, economy), this);
        Bukkit.getPluginManager().registerEvents(new VanishListener(this), this);
        Bukkit.getPluginManager().registerEvents(new ProtectionListener(this), this);
        Bukkit.getPluginManager().registerEvents(new ChatListener(this), this);
        Bukkit.getPluginManager().registerEvents(new DimensionLockListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PortalHologramListener(this), this);
        Bukkit.getPluginManager().registerEvents(new AchievementListener(this), this);
        Bukkit.getPluginManager().registerEvents(new CommandLogListener(this), this);
        Bukkit.getPluginManager().registerEvents(new BackListener(this), this);
        Bukkit.getPluginManager().registerEvents(new BannedLoginMessageListener(this), this);
        Bukkit.getPluginManager().registerEvents(new MaintenanceListener(this, maintenance), this);
        // The teleport queue, AFK manager and trade manager act as event listeners themselves, so
        // the same instances are registered.
        Bukkit.getPluginManager().registerEvents(teleportQueue, this);
        Bukkit.getPluginManager().registerEvents(afkManager, this);
        Bukkit.getPluginManager().registerEvents(tradeManager, this);
        Bukkit.getPluginManager().registerEvents(new EntityNamingListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PvpArenaListener(this, pvpArena), this);
        Bukkit.getPluginManager().registerEvents(new RestrictedCreativeListener(this), this);
        // The brand blocker is registered as a listener and then asked to register its channels.
        ClientBrandBlocker brandBlocker = new ClientBrandBlocker(this);
        Bukkit.getPluginManager().registerEvents(brandBlocker, this);
        brandBlocker.registerChannels();
        // dimension-locks.enabled defaults to true when the key is missing.
        if (getConfig().getBoolean("dimension-locks.enabled", true)) {
            holograms.start();
            lockAnnouncer = new DimensionLockDiscordAnnouncer(this);
            lockAnnouncer.start();
        }

        // ----- Vault -----
        if (Bukkit.getPluginManager().getPlugin("Vault") != null) {
            try {
                Bukkit.getServicesManager().register(
                        Economy.class, new VaultEconomyHook(this), this, ServicePriority.Normal);
                getLogger().info("Registered Vault economy hook.");
            } catch (Throwable t) {
                getLogger().warning("Failed to register Vault economy hook: " + t.getMessage());
            }
        }

        // ----- PlaceholderAPI -----
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                placeholders = new MegaPlaceholders(this);
                placeholders.register();
                getLogger().info("Registered PlaceholderAPI placeholders: %megaessentials_*% ");
            } catch (Throwable t) {
                getLogger().warning("Failed to register PlaceholderAPI placeholders: " + t.getMessage());
            }
        }

        // ----- ProtocolLib -----
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") != null) {
            try {
                creativeTabsGuard = new ProtocolCreativeTabsGuard(this);
                creativeTabsGuard.start();
                getLogger().info("Registered ProtocolLib creative tabs guard.");
            } catch (Throwable t) {
                getLogger().warning("Failed to register ProtocolLib creative tabs guard: " + t.getMessage());
            }
        }

        // ----- Bootstrap online players -----
        for (Player p : Bukkit.getOnlinePlayers()) {
            economy.ensureAccount(p.getUniqueId(), p.getName());
            updatePlayerName(p);
            runtime.onlinePlayerNames.add(p.getName());
            if (nickManager != null) nickManager.applyNick(p);
            if (pvpArena != null) pvpArena.syncPlayerState(p);
        }
        // The list is sorted once after all names are added, ignoring case, so "alex", "Bob",
        // "carl" stay in that order instead of "Bob" coming first.
        runtime.onlinePlayerNames.sort(String.CASE_INSENSITIVE_ORDER);

        // These start only after online players are set up, so their first runs see the
        // bootstrapped state.
        afkManager.start();
        broadcastManager.start();

        // ----- Periodic: playtime accumulator (every minute) -----
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            try {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    dataStore.addPlaytimeSeconds(online.getUniqueId(), 60L);
                }
            } catch (Throwable ignored) {}
        }, 20L * 60, 20L * 60);

        // Validation runs after every component and listener above has been set up.
        ConfigValidator.validate(this);
        // ----- Periodic: shop sale announcements (every minute) -----
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            try {
                if (economy != null) economy.tickSaleAnnouncements();
            } catch (Throwable ignored) {}
        }, 60L, 20L * 60);

        // The economy null checks and the "weekly stock" text are fallbacks only. The ban count is
        // read from the server's name ban list at this moment.
        long elapsed = System.currentTimeMillis() - startMs;
        getLogger().info("MegaEssentialsLite v" + getDescription().getVersion() + " enabled in " + elapsed + "ms.");
        getLogger().info("  Economy: " + (economy == null ? 0 : economy.shopItems().size()) + " shop items loaded across "
                + (economy == null ? 0 : economy.shopCategories().size()) + " categories (shared "
                + (economy == null ? "weekly stock" : economy.stockWindowLabel().toLowerCase(Locale.ROOT)) + ").");
        getLogger().info("  DataStore: " + dataStore.getTotalHomeCount()
                + " homes, " + dataStore.getWarpNames().size() + " warps, "
                + Bukkit.getBanList(BanList.Type.NAME).getBanEntries().size() + " active bans.");
        getLogger().info("  Discord: " + (getConfig().getBoolean("discord.enabled", false) ? "enabled" : "disabled") + ".");
        // maintenance.enabled defaults to true here, while discord.enabled defaults to false.
        getLogger().info("  Maintenance: " + (getConfig().getBoolean("maintenance.enabled", true) ? "enabled" : "disabled")
                + ", " + (maintenance == null ? 0 : maintenance.activeStates().size()) + " active windows.");
    }

    /**
     * Each stop call sits in its own try block and is null-checked, because shutdown can follow a
     * startup that failed partway and left later fields null.
     */
    @Override
    public void onDisable() {
        // Stop / cancel listeners & schedulers
        if (discord != null) {
            try {
                discord.stop();
            } catch (Throwable ignored) {
            }
        }
        if (maintenance != null) {
            try {
                maintenance.stop();
            } catch (Throwable ignored) {
            }
        }
        if (broadcastManager != null) {
            try {
                broadcastManager.stop();
            } catch (Throwable ignored) {
            }
        }
        if (afkManager != null) {
            try {
                afkManager.stop();
            } catch (Throwable ignored) {
            }
        }
        if (holograms != null) {
            try {
                holograms.stop();
            } catch (Throwable ignored) {
            }
        }
        if (lockAnnouncer != null) {
            try {
                lockAnnouncer.stop();
            } catch (Throwable ignored) {
            }
        }
        if (pvpArena != null) {
            try { pvpArena.stop(); } catch (Throwable ignored) {}
        }
        if (proxySupport != null) {
            try { proxySupport.stop(); } catch (Throwable ignored) {}
        }
        if (placeholders != null) {
            try { placeholders.unregister(); } catch (Throwable ignored) {}
        }
        if (creativeTabsGuard != null) {
            try { creativeTabsGuard.stop(); } catch (Throwable ignored) {}
        }
        // save runs before the database is closed, because the DataStore was built on it. Unlike
        // the calls around it, save is not wrapped, so an exception from it propagates and skips
        // the close and the final log line.
        if (dataStore != null) dataStore.save();
        if (database != null) {
            try {
                database.close();
            } catch (Throwable ignored) {
            }
        }
        getLogger().info("MegaEssentialsLite disabled cleanly.");
    }

    /**
     * Reload all in-memory state (config, shop, hooks). Does NOT close database.
     */
    public synchronized void reloadAll() {
        // Same config sequence as onEnable: update on disk, reload main config, update the shop
        // resource, then reload the shop config under the possibly changed file name.
        ConfigUpdater.update(this);
        reloadConfig();
        ConfigUpdater.updateYamlResource(this, getConfig().getString("economy.shop-config-file", "shop.yml"));
        reloadShopConfig();
        // Rebuild dimension locks, holograms and the lock announcer from the new config
        try {
            // Locks are reloaded first so that the HologramManager built below is handed the lock
            // manager after it has reloaded.
            if (dimensionLocks != null) dimensionLocks.reload();
        } catch (Throwable ignored) {}
        try {
            if (holograms != null) holograms.stop();
        } catch (Throwable ignored) {}
        try {
            // A new HologramManager replaces the stopped one every time. When locks are disabled
            // it stays unstarted but non-null.
            holograms = new HologramManager(this, dimensionLocks);
            if (getConfig().getBoolean("dimension-locks.enabled", true)) holograms.start();
        } catch (Throwable ignored) {}
        try {
            if (lockAnnouncer != null) lockAnnouncer.stop();
        } catch (Throwable ignored) {}
        try {
            // The announcer is also rebuilt every time and started only if locks are enabled, so
            // after a reload it is never null even when it was skipped at startup.
            lockAnnouncer = new DimensionLockDiscordAnnouncer(this);
            if (getConfig().getBoolean("dimension-locks.enabled", true)) lockAnnouncer.start();
        } catch (Throwable ignored) {}
        try {
            // Maintenance is reloaded in place if it exists, otherwise created and started.
            if (maintenance != null) {
                maintenance.reload();
            } else {
                maintenance = new MaintenanceManager(this);
                maintenance.start();
            }
        } catch (Throwable ignored) {}
        try {
            // start is called again on an existing ProxySupport instance; it is only created if it
            // is still null.
            if (proxySupport == null) proxySupport = new ProxySupport(this);
            proxySupport.start();
        } catch (Throwable ignored) {}
        // Economy and Discord are reloaded off the server thread
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                if (economy != null) economy.reload();
            } catch (Throwable ignored) {}
            try {
                if (discord != null) {
                    discord.stop();
                    discord.start();
                } else {
                    discord = new DiscordBridge(this);
                    discord.start();
                }
            } catch (Throwable ignored) {}
        });
        // The rest shares one try block, so an exception in, for example, nickManager.load
        // silently skips validation and the per-player refresh.
        try {
            if (nickManager != null) nickManager.load();
            if (afkManager != null) afkManager.start();
            if (broadcastManager != null) broadcastManager.reload();
            ConfigValidator.validate(this);
            // Re-apply name display for every online player
            for (Player p : Bukkit.getOnlinePlayers()) {
                updatePlayerName(p);
                if (nickManager != null) nickManager.applyNick(p);
                if (pvpArena != null) pvpArena.syncPlayerState(p);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the configured server spawn location, or null if unset/invalid.
     */
    public Location getConfiguredSpawn() {
        // Returns null when spawn.world is missing or names a world that is not loaded. Missing
        // coordinate keys read as 0.0, and yaw and pitch are narrowed to float.
        String world = getConfig().getString("spawn.world", null);
        if (world == null) return null;
        World w = Bukkit.getWorld(world);
        if (w == null) return null;
        return new Location(w,
                getConfig().getDouble("spawn.x"),
                getConfig().getDouble("spawn.y"),
                getConfig().getDouble("spawn.z"),
                (float) getConfig().getDouble("spawn.yaw"),
                (float) getConfig().getDouble("spawn.pitch"));
    }

    /**
     * Applies the configured prefix/name format to the player's display and tab-list name.
     */
    public void updatePlayerName(Player p) {
        // Does nothing when chat.apply-prefix-to-names is false; that key defaults to true.
        if (p == null) return;
        if (!getConfig().getBoolean("chat.apply-prefix-to-names", true)) return;
        String fmt = getConfig().getString("chat.name-format", "{prefix}{player}{suffix}");
        // Without a LuckPerms hook or meta, the prefix and suffix become empty strings.
        LuckPermsHook.Meta meta = luckPerms == null ? null : luckPerms.getMeta(p.getUniqueId());
        String prefix = meta == null ? "" : TextUtil.stripNull(meta.prefix());
        String suffix = meta == null ? "" : TextUtil.stripNull(meta.suffix());
        // The tokens are replaced in order: prefix, then suffix, then player. With the default
        // format, a prefix "&c[Admin] " and the name Steve give "&c[Admin] Steve". A prefix that
        // itself contains "{suffix}" would also have that token replaced.
        String legacy = TextUtil.stripNull(fmt)
                .replace("{prefix}", prefix)
                .replace("{suffix}", suffix)
                .replace("{player}", p.getName());
        // TextUtil.component turns the combined string into a Component, which is used for both
        // the chat display name and the tab-list name.
        Component comp = TextUtil.component(legacy);
        // Failures from either setter are ignored, so the two names may end up out of sync.
        try {
            p.displayName(comp);
            p.playerListName(comp);
        } catch (Throwable ignored) {
        }
    }

    public void reloadShopConfig() {
        // The file name is read again from config on each call.
        // YamlConfiguration.loadConfiguration returns an empty configuration if the file is
        // missing or cannot be parsed.
        String fileName = getConfig().getString("economy.shop-config-file", "shop.yml");
        File file = new File(getDataFolder(), fileName);
        shopConfig = YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration getShopConfig() {
        if (shopConfig == null) reloadShopConfig();
        return shopConfig;
    }

    public void saveShopConfig() {
        if (shopConfig == null) return;
        // Saves under the file name currently in config, which may differ from the one the shop
        // config was loaded from. A failure is logged as a warning and not thrown.
        String fileName = getConfig().getString("economy.shop-config-file", "shop.yml");
        File file = new File(getDataFolder(), fileName);
        try {
            shopConfig.save(file);
        } catch (Exception e) {
            getLogger().warning("Failed to save " + fileName + ": " + e.getMessage());
        }
    }

    // === Accessors === //

    public DataStore getDataStore() {
        return dataStore;
    }

    public EconomyService getEconomy() {
        return economy;
    }

    public LuckPermsHook getLuckPerms() {
        return luckPerms;
    }

    public RuntimeState getRuntime() {
        return runtime;
    }

    public DimensionLockManager getDimensionLocks() {
        return dimensionLocks;
    }

    public DiscordBridge getDiscord() {
        return discord;
    }

    public HologramManager getHolograms() {
        return holograms;
    }

    /**
     * Returns the same field as getDiscord.
     */
    public DiscordBridge getDiscordBridge() { return discord; }

    public ProxySupport getProxySupport() { return proxySupport; }
    public Database getDatabase() { return database; }
    public MaintenanceManager getMaintenance() { return maintenance; }
    public AfkManager getAfkManager() { return afkManager; }
    public BroadcastManager getBroadcastManager() { return broadcastManager; }
    public NickManager getNickManager() { return nickManager; }
    public TeleportQueue getTeleportQueue() { return teleportQueue; }
    public TradeManager getTradeManager() { return tradeManager; }
    public PvpArenaManager getPvpArena() { return pvpArena; }
    /**
     * False when ProxySupport was never created.
     */
    public boolean isProxyEnabled() { return proxySupport != null && proxySupport.isEnabled(); }

    /**
     * Precedence is the proxy display name, then a trimmed, non-blank server-name (so "  Lobby "
     * becomes "Lobby"), then the server implementation name from getServer().getName().
     */
    public String getServerDisplayName() {
        if (proxySupport != null && proxySupport.isEnabled()) return proxySupport.getDisplayName();
        String configured = getConfig().getString("server-name", "");
        if (configured != null && !configured.isBlank()) return configured.trim();
        return getServer().getName();
    }

    /**
     * Falls back to the first 8 characters of the UUID string, the block before the first dash,
     * when there is no known name or the lookup throws.
     */
    public String nameOf(UUID uuid) {
        try {
            OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
            if (op != null && op.getName() != null) return op.getName();
        } catch (Throwable ignored) {}
        return uuid.toString().substring(0, 8);
    }

    // Metadata helpers
    /**
     * MetadataValue for an int — uses this plugin as owning plugin.
     */
    public FixedMetadataValue metaInt(int value) {
        // The value is owned by this plugin, which is what lets getMetaInt find it later.
        return new FixedMetadataValue(this, value);
    }

    /**
     * Returns the first value under the key that is owned by this plugin, ignoring values other
     * plugins set under the same key. It returns null when the player or key is null, when there
     * is no match, or on any exception.
     */
    public Integer getMetaInt(Player p, String key) {
        if (p == null || key == null) return null;
        try {
            List<MetadataValue> list = p.getMetadata(key);
            if (list == null) return null;
            for (MetadataValue mv : list) {
                if (mv == null) continue;
                if (mv.getOwningPlugin() == this) return mv.asInt();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Created with this plugin as owner so that getMetaString can match it.
     */
    public FixedMetadataValue metaString(String value) {
        return new FixedMetadataValue(this, value);
    }

    /**
     * Works like getMetaInt but reads the matching value as a String; it returns null when there
     * is no match or on any exception.
     */
    public String getMetaString(Player p, String key) {
        if (p == null || key == null) return null;
        try {
            List<MetadataValue> list = p.getMetadata(key);
            if (list == null) return null;
            for (MetadataValue mv : list) {
                if (mv == null) continue;
                if (mv.getOwningPlugin() == this) return mv.asString();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
