/*
 * Delays teleports by a configured warmup, shows a countdown each second, and drops the request if
 * the player moves or takes damage in the meantime. queue either teleports at once or stores a
 * PendingTeleport keyed by player and schedules countdown ticks plus one final task. The move and
 * damage listeners clear that entry through cancel. The teleport itself preloads the destination
 * chunk asynchronously, then runs the callback and the teleport on the main thread. A player has
 * at most one pending request, because a new one cancels the old.
 */
package com.quavora.megaessentials.util;

import com.quavora.megaessentials.MegaEssentialsLite;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.scheduler.BukkitTask;

public final class TeleportQueue implements Listener {

    private final MegaEssentialsLite plugin;
    private final Map<UUID, PendingTeleport> pending = new ConcurrentHashMap<>();

    public TeleportQueue(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    public boolean queue(Player player, Location destination, String successMessage, Consumer<Player> beforeTeleport) {
        // A destination with no world cannot be loaded or teleported to, so the request is refused
        // with false.
        if (player == null || destination == null || destination.getWorld() == null) return false;

        String bypass = plugin.getConfig().getString("teleport.bypass-permission", "megaessentials.teleport.nowarmup");
        int warmup = Math.max(0, plugin.getConfig().getInt("teleport.warmup-seconds", 0));

        // With no warmup, or with the bypass node, the teleport starts right away and nothing is
        // queued.
        if (warmup <= 0 || player.hasPermission(bypass)) {
            performTeleport(player, destination, successMessage, beforeTeleport);
            return true;
        }

        // A newer request replaces any pending one, so at most one final task per player can still
        // fire.
        cancel(player.getUniqueId());

        PendingTeleport pt = new PendingTeleport();
        pt.destination = destination.clone();
        pt.callback = beforeTeleport;
        pt.successMessage = successMessage;
        pending.put(player.getUniqueId(), pt);

        // Countdown ticks run at 0, 20, 40 and so on; with a warmup of 3 they show 3, 2 and 1, and
        // the teleport runs at tick 60.
        for (int i = 0; i < warmup; i++) {
            int secondsLeft = warmup - i;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The countdown tasks are not kept, so each one checks that its own request is
                // still the pending one and does nothing after a cancel or a replacement.
                if (pending.get(player.getUniqueId()) != pt) return;
                TextUtil.actionBar(player, plugin.getConfig().getString("teleport.warmup-message", "&7Teleporting in &f{seconds}s&7...")
                        .replace("{seconds}", String.valueOf(secondsLeft)));
            }, i * 20L);
        }

        pt.task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The entry is removed before teleporting, so a later move or damage no longer finds
            // it.
            pending.remove(player.getUniqueId());
            performTeleport(player, destination, successMessage, beforeTeleport);
        }, warmup * 20L);
        return true;
    }

    public void cancel(UUID uuid) {
        PendingTeleport pt = pending.remove(uuid);
        if (pt != null && pt.task != null) pt.task.cancel();
    }

    private void performTeleport(Player player, Location destination, String successMessage, Consumer<Player> beforeTeleport) {
        if (player == null || destination == null || destination.getWorld() == null) return;

        try {
            // getChunkAtAsync loads the destination chunk off the main thread; when it finishes,
            // runTask hands the callback and the teleport back to the main thread.
            destination.getWorld().getChunkAtAsync(destination).thenRun(() -> Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    // The callback runs just before the teleport, and anything it throws is
                    // swallowed.
                    if (beforeTeleport != null) beforeTeleport.accept(player);
                } catch (Throwable t) {
                    // a failing callback must not block the teleport
                }
                player.teleport(destination);
                if (successMessage != null && !successMessage.isBlank()) {
                    player.sendMessage(TextUtil.color(successMessage));
                }
            }));
        } catch (Throwable ignored) {
            // If starting the async chunk load throws, the teleport still happens on the next
            // tick, without preloading.
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    if (beforeTeleport != null) beforeTeleport.accept(player);
                } catch (Throwable t) {
                    // a failing callback must not block the teleport
                }
                player.teleport(destination);
                if (successMessage != null && !successMessage.isBlank()) {
                    player.sendMessage(TextUtil.color(successMessage));
                }
            });
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("teleport.cancel-on-move", true)) return;
        PendingTeleport pt = pending.get(event.getPlayer().getUniqueId());
        if (pt == null) return;
        // The world check comes first because Location.distanceSquared throws for locations in
        // different worlds. Within one world, any move over 0.1 blocks (a squared distance of
        // 0.01) counts, so turning the head alone does not cancel.
        if (event.getFrom().getWorld() != event.getTo().getWorld() || event.getFrom().distanceSquared(event.getTo()) > 0.01D) {
            cancel(event.getPlayer().getUniqueId());
            event.getPlayer().sendMessage(TextUtil.color(plugin.getConfig().getString("teleport.cancelled-move", "&cTeleport cancelled — you moved.")));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!plugin.getConfig().getBoolean("teleport.cancel-on-damage", true)) return;
        // Damage of any cause cancels the request; damage events that are already cancelled never
        // reach here because of ignoreCancelled.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!pending.containsKey(player.getUniqueId())) return;
        cancel(player.getUniqueId());
        player.sendMessage(TextUtil.color(plugin.getConfig().getString("teleport.cancelled-damage", "&cTeleport cancelled — you took damage.")));
    }

    /**
     * Each instance marks one queued request: its identity tells the countdown ticks whether they
     * are still current, and task holds the final teleport task that cancel stops.
     */
    private static final class PendingTeleport {
        private Location destination;
        private Consumer<Player> callback;
        private String successMessage;
        private BukkitTask task;
    }
}
