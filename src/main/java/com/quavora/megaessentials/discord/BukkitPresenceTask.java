/*
 * Keeps the Discord bot's presence in step with the server. start runs tick once straight away and
 * then on an async Bukkit timer, and stop cancels that timer. Each tick fills the configured text
 * with player counts and applies it, with the configured activity type and status, through the
 * bridge's JDA presence. It does nothing while the bridge is not ready.
 */
package com.quavora.megaessentials.discord;

import com.quavora.megaessentials.MegaEssentialsLite;

import java.util.Locale;

import net.dv8tion.jda.api.OnlineStatus;
import net.dv8tion.jda.api.entities.Activity;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public final class BukkitPresenceTask {
    private final MegaEssentialsLite plugin;
    private final DiscordBridge bridge;
    private BukkitTask task;

    public BukkitPresenceTask(MegaEssentialsLite plugin, DiscordBridge bridge) {
        this.plugin = plugin;
        this.bridge = bridge;
    }

    public void start() {
        // Cancelling any earlier timer first means calling start again never leaves two timers
        // running.
        stop();
        // The interval is clamped to at least 10 seconds. At 20 ticks per second, 30 seconds
        // becomes 600 ticks, and a configured 5 becomes 10 seconds, so 200 ticks.
        int seconds = Math.max(10, plugin.getConfig().getInt("discord.presence.update-seconds", 30));
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::tick, 20L, seconds * 20L);
        // The first update runs on the calling thread instead of waiting for the timer's
        // one-second initial delay.
        tick();
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void tick() {
        try {
            if (!bridge.isReady()) return;
            int online = Bukkit.getOnlinePlayers().size();
            int max = Bukkit.getMaxPlayers();
            String text = plugin.getConfig().getString("discord.presence.text", "MegaSMP | {online} players");
            if (text == null || text.isBlank()) text = "MegaSMP | {online} players";
            // For example, "{online}/{max} online" with 7 players and a limit of 20 becomes "7/20
            // online".
            text = text.replace("{online}", String.valueOf(online)).replace("{max}", String.valueOf(max));
            String type = plugin.getConfig().getString("discord.presence.type", "PLAYING");
            Activity activity;
            try {
                type = type == null ? "PLAYING" : type.trim().toUpperCase(Locale.ROOT);
                activity = switch (type) {
                    case "WATCHING" -> Activity.watching(text);
                    case "LISTENING" -> Activity.listening(text);
                    case "COMPETING" -> Activity.competing(text);
                    // Unknown or misspelled types fall back to a playing activity.
                    default -> Activity.playing(text);
                };
            } catch (Throwable ignored) {
                activity = Activity.playing(text);
            }
            String statusStr = plugin.getConfig().getString("discord.presence.status", "ONLINE");
            OnlineStatus status = OnlineStatus.ONLINE;
            if (statusStr != null) {
                try {
                    // valueOf throws for names that are not OnlineStatus constants, so an invalid
                    // value leaves the status at ONLINE.
                    status = OnlineStatus.valueOf(statusStr.trim().toUpperCase(Locale.ROOT));
                } catch (Throwable ignored) {
                    // ignore invalid status
                }
            }
            bridge.getJda().getPresence().setStatus(status);
            bridge.getJda().getPresence().setActivity(activity);
        } catch (Throwable ignored) {
            // Presence updates should never crash the plugin.
        }
    }
}
