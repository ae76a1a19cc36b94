/*
 * Brings a YAML file in the plugin's data folder up to date with the copy bundled in the jar. A
 * missing file is first written from the bundled resource. Then the user file and the bundled
 * defaults are both loaded, and every default key absent from the user file is copied in while
 * existing user values are kept. For the main config.yml only, deprecated keys are then dropped
 * and some legacy keys are copied to newer paths before the result is saved and the plugin's
 * in-memory config is reloaded.
 */
package com.quavora.megaessentials.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigUpdater {

    private ConfigUpdater() {}

    public static void update(JavaPlugin plugin) {
        updateConfig(plugin);
    }

    // Convenience wrapper for the main config.yml.
    public static void updateConfig(JavaPlugin plugin) {
        updateYamlResource(plugin, "config.yml", true);
    }


    /**
     * Public entry for other bundled YAML files; these get the merge and the save, but no cleanup
     * and no config reload.
     */
    public static void updateYamlResource(JavaPlugin plugin, String resourceName) {
        updateYamlResource(plugin, resourceName, false);
    }

    private static void updateYamlResource(JavaPlugin plugin, String resourceName, boolean applyMainConfigCleanup) {
        File target = new File(plugin.getDataFolder(), resourceName);

        // Ensure the file exists on disk (first run / missing file).
        if (!target.exists()) {
            // This branch runs only when the file is missing; config.yml is written through
            // saveDefaultConfig, and any other resource is copied with replace set to false.
            if ("config.yml".equalsIgnoreCase(resourceName)) {
                plugin.saveDefaultConfig();
            } else {
                plugin.saveResource(resourceName, false);
            }
        }

        InputStream resource = plugin.getResource(resourceName);
        // Without a bundled copy there are no defaults to merge, so the file on disk is left as it
        // is.
        if (resource == null) return;

        // Load current (user) file and bundled defaults.
        YamlConfiguration current = YamlConfiguration.loadConfiguration(target);
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(resource, StandardCharsets.UTF_8));

        // Add any missing keys from defaults; never overwrite existing user values.
        mergeMissingKeys(current, defaults);

        // Cleanup runs after the merge, so any deprecated key that the bundled defaults would add
        // back is removed again before saving.
        if (applyMainConfigCleanup) {
            applyConfigCleanupAndMigrations(current);
        }

        try {
            current.save(target);
            if (applyMainConfigCleanup) {
                // Reloading makes plugin.getConfig return the merged file rather than the copy it
                // loaded before this update.
                plugin.reloadConfig();
            }
        } catch (IOException e) {
            // A failed save is only logged and not rethrown, so the caller carries on.
            plugin.getLogger().warning("Failed to update " + resourceName + ": " + e.getMessage());
        }
    }

    private static void mergeMissingKeys(FileConfiguration current, YamlConfiguration defaults) {
        // getKeys(true) returns every nested path, so a key missing deep inside an existing
        // section is added without touching its siblings; for example, if the defaults hold a.b
        // and a.c and the user file has only a.b, only a.c is set.
        Set<String> defaultKeys = defaults.getKeys(true);
        for (String key : defaultKeys) {
            if (!current.contains(key)) {
                current.set(key, defaults.get(key));
            }
        }
    }

    private static void applyConfigCleanupAndMigrations(FileConfiguration current) {
        // Remove legacy/deprecated nodes from the main config.
        String[] deprecatedKeys = new String[]{
                // Old console-forward block
                "discord.console-forward.enabled",
                "discord.console-forward.scope",
                "discord.channels.console-channel-id",
                // Old linking, role-sync and sync keys
                "discord.linking",
                "discord.linking.enabled",
                "discord.linking.require-link",
                "discord.role-sync",
                "discord.role-sync.enabled",
                "discord.sync",
                "syncing",
                "account-linking"
        };

        // Setting a path to null removes it, and removing a parent such as discord.linking also
        // drops its children.
        for (String key : deprecatedKeys) {
            if (current.contains(key)) {
                current.set(key, null);
            }
        }

        // Migrate legacy tpa block into teleport.tpa
        if (current.contains("tpa.timeout-seconds") && !current.contains("teleport.tpa.request-timeout-seconds")) {
            current.set("teleport.tpa.request-timeout-seconds", current.getInt("tpa.timeout-seconds"));
        }
        if (current.contains("tpa.cooldown-seconds") && !current.contains("teleport.tpa.cooldown-seconds")) {
            current.set("teleport.tpa.cooldown-seconds", current.getInt("tpa.cooldown-seconds"));
        }

        // Migrate legacy flat discord channel ids into the newer keys if not present
        if (current.contains("discord.channels.modlog-channel-id") && !current.contains("discord.channels.logs.moderation")) {
            // Channel ids are read with getLong, which gives 0 if the stored value is not a
            // number.
            current.set("discord.channels.logs.moderation", current.getLong("discord.channels.modlog-channel-id"));
        }
        if (current.contains("discord.channels.chat-channel-id") && !current.contains("discord.channels.chat")) {
            current.set("discord.channels.chat", current.getLong("discord.channels.chat-channel-id"));
        }
    }
}
