/*
 * Enforces maintenance mode through Bukkit player events and leaves every decision to the
 * MaintenanceManager. Each handler first returns when the manager is null or disabled. Logins are
 * refused for players who cannot bypass while a server-wide state exists. Teleports into a world
 * under maintenance are cancelled, and respawns in such a world are moved to a fallback location.
 * Player messages are scheduled as tasks instead of being sent inside the event handler.
 */
package com.quavora.megaessentials.maintenance;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class MaintenanceListener implements Listener {
  private final MegaEssentialsLite plugin;
  private final MaintenanceManager maintenance;

  public MaintenanceListener(MegaEssentialsLite plugin, MaintenanceManager maintenance) {
    this.plugin = plugin;
    this.maintenance = maintenance;
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onLogin(PlayerLoginEvent event) {
    if (maintenance == null || !maintenance.isEnabled()) return;
    Player player = event.getPlayer();
    // The bypass check comes before the server-state lookup, so bypassing players get in even
    // while a server-wide state is active.
    if (maintenance.canBypass(player)) return;
    MaintenanceState server = maintenance.getServerState();
    if (server == null) return;
    // The kick message is built from the server state and color-translated before the login is
    // refused with KICK_OTHER.
    event.disallow(PlayerLoginEvent.Result.KICK_OTHER, TextUtil.color(maintenance.buildServerKickMessage(server)));
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    if (maintenance == null || !maintenance.isEnabled()) return;
    Player player = event.getPlayer();
    // The reminder is deferred to a scheduled task, so it runs after this join handler has
    // returned.
    plugin.getServer().getScheduler().runTask(plugin, () -> maintenance.sendJoinReminder(player));
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onTeleport(PlayerTeleportEvent event) {
    if (maintenance == null || !maintenance.isEnabled()) return;
    Player player = event.getPlayer();
    World toWorld = event.getTo() == null ? null : event.getTo().getWorld();
    if (toWorld == null) return;
    // shouldBlockWorldEntry makes the decision, and the state looked up next only supplies the
    // message. If no state is found, the teleport goes ahead.
    if (!maintenance.shouldBlockWorldEntry(player, toWorld)) return;

    MaintenanceState state = maintenance.getWorldState(toWorld.getName());
    if (state == null) return;

    event.setCancelled(true);
    plugin.getServer().getScheduler().runTask(plugin, () -> maintenance.sendWorldBlockedMessage(player, state, null));
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onRespawn(PlayerRespawnEvent event) {
    if (maintenance == null || !maintenance.isEnabled()) return;
    Player player = event.getPlayer();
    if (maintenance.canBypass(player)) return;

    World world = event.getRespawnLocation() == null ? null : event.getRespawnLocation().getWorld();
    if (world == null) return;

    MaintenanceState state = maintenance.getWorldState(world.getName());
    if (state == null) return;

    // When no fallback location resolves, the respawn is left unchanged inside the world under
    // maintenance.
    Location safe = maintenance.resolveFallback(player, world.getName());
    if (safe == null) return;

    event.setRespawnLocation(safe);
    // This passes the fallback location, while the teleport path passes null for it.
    plugin.getServer().getScheduler().runTask(plugin, () -> maintenance.sendWorldBlockedMessage(player, state, safe));
  }
}
