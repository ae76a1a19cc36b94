/*
 * Polls the dimension lock manager on an async timer and posts lock and unlock announcements to
 * the plugin's Discord service. start() schedules this object as a repeating task and stop()
 * cancels it. Each run() compares the current Nether and End lock states with the states recorded
 * on the previous poll and announces only the differences. The flags in the fields carry that
 * state between polls. A lock's announcement includes its formatted remaining time.
 */
package com.quavora.megaessentials.locks;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitTask;

/**
 * Discord lock/unlock announce scheduler.
 *
 * Config:
 *  discord.events.dimension-locks: true/false
 *  dimension-locks.discord-announce-interval-seconds: poll interval (default 30, minimum 10)
 *  dimension-locks.discord-announce-on-startup: true/false
 *
 * Discord service methods used:
 *  isReady()
 *  sendLockAnnouncement(dimension name, time left)
 *  sendUnlockAnnouncement(dimension name)
 */
public final class DimensionLockDiscordAnnouncer implements Runnable {

    private final MegaEssentialsLite plugin;
    /**
     * Null when nothing is scheduled; start() checks it so a second call does not schedule a
     * second timer.
     */
    private BukkitTask task;

    /**
     * These flags are the states last announced or recorded, and run() compares against them; they
     * are only updated on polls that get past the readiness and config checks.
     */
    private boolean lastNetherLocked = false;
    private boolean lastEndLocked = false;
    private boolean firstPoll = true;

    public DimensionLockDiscordAnnouncer(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (task != null) return;
        // The config value is in seconds and is floored at 10, then converted to ticks at 20 per
        // second: the default 30 gives 600 ticks, and a configured 5 becomes 10, giving 200 ticks.
        long interval = Math.max(10L, plugin.getConfig().getLong("dimension-locks.discord-announce-interval-seconds", 30L)) * 20L;
        // The first poll runs after 40 ticks (two seconds), then every interval, off the main
        // server thread.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, 40L, interval);
    }

    public void stop() {
        if (task != null) {
            // Cancellation errors are swallowed; the field is cleared either way so start() can
            // schedule again.
            try { task.cancel(); } catch (Throwable ignored) {}
            task = null;
        }
    }

    @Override
    public void run() {
        try {
            // Returning before any flag changes means a change that happens while Discord is not
            // ready is still seen as a difference once it becomes ready.
            if (plugin.getDiscord() == null || !plugin.getDiscord().isReady()) return;
            if (!plugin.getConfig().getBoolean("discord.events.dimension-locks", true)) return;

            DimensionLockManager mgr = plugin.getDimensionLocks();
            if (mgr == null) return;

            boolean netherLocked = mgr.isLocked(World.Environment.NETHER);
            boolean endLocked = mgr.isLocked(World.Environment.THE_END);

            // Startup announce
            boolean announceOnStartup = plugin.getConfig().getBoolean("dimension-locks.discord-announce-on-startup", true);
            // Without the startup announce, the first poll only records the locks the server started with
            if (firstPoll && !announceOnStartup) { lastNetherLocked = netherLocked; lastEndLocked = endLocked; }
            firstPoll = false;
            // This block runs on any poll where both recorded states are unlocked and the startup
            // announce is on, not only the first. A lock found there is announced and recorded, so
            // the change checks below see no difference and do not send it twice.
            if (!lastNetherLocked && !lastEndLocked && announceOnStartup) {
                if (netherLocked) {
                    String until = TextUtil.niceTimeLeft(mgr.timeLeftMillis(World.Environment.NETHER));
                    plugin.getDiscord().sendLockAnnouncement("Nether", until);
                }
                if (endLocked) {
                    String until = TextUtil.niceTimeLeft(mgr.timeLeftMillis(World.Environment.THE_END));
                    plugin.getDiscord().sendLockAnnouncement("The End", until);
                }
                lastNetherLocked = netherLocked; lastEndLocked = endLocked;
            }

            // Example: recorded unlocked and now locked sends a lock announcement with the time
            // left; recorded locked and now unlocked sends an unlock announcement.
            if (netherLocked != lastNetherLocked) {
                if (netherLocked) {
                    String until = TextUtil.niceTimeLeft(mgr.timeLeftMillis(World.Environment.NETHER));
                    plugin.getDiscord().sendLockAnnouncement("Nether", until);
                } else {
                    plugin.getDiscord().sendUnlockAnnouncement("Nether");
                }
                lastNetherLocked = netherLocked;
            }

            if (endLocked != lastEndLocked) {
                if (endLocked) {
                    String until = TextUtil.niceTimeLeft(mgr.timeLeftMillis(World.Environment.THE_END));
                    plugin.getDiscord().sendLockAnnouncement("The End", until);
                } else {
                    plugin.getDiscord().sendUnlockAnnouncement("The End");
                }
                lastEndLocked = endLocked;
            }

        } catch (Throwable ignored) {
            // never crash
        }
    }
}
