/*
 * Applies vanish visibility when a player joins, using the vanished UUID set held by the plugin
 * runtime. Online vanished players are hidden from the joiner unless the joiner has
 * megaessentials.vanish.see, and a vanished joiner is hidden from or shown to each online player
 * by the same permission.
 */
package com.quavora.megaessentials.listeners;

import com.quavora.megaessentials.MegaEssentialsLite;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class VanishListener implements Listener {
  private final MegaEssentialsLite plugin;
  public VanishListener(MegaEssentialsLite plugin){ this.plugin = plugin; }

  /**
   * MONITOR priority runs this after handlers of every other priority.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent e){
    Player joiner = e.getPlayer();
    if (joiner == null) return;
    // Ensure players who lack vanish.see cannot see any currently vanished players
    for (UUID uid : plugin.getRuntime().vanished) {
      Player v = Bukkit.getPlayer(uid);
      // Skips UUIDs with no online player, and the joiner's own entry.
      if (v == null || !v.isOnline() || v == joiner) continue;
      if (!joiner.hasPermission("megaessentials.vanish.see")) {
        try { joiner.hidePlayer(plugin, v); } catch (Throwable ignored) { }
      }
    }

    // If the joiner is vanished, hide them from everyone except holders of vanish.see
    if (plugin.getRuntime().vanished.contains(joiner.getUniqueId())) {
      for (Player online : Bukkit.getOnlinePlayers()) {
        if (online == null || online == joiner) continue;
        if (!online.hasPermission("megaessentials.vanish.see")) {
          try { online.hidePlayer(plugin, joiner); } catch (Throwable ignored) { }
        } else {
          // Holders of the permission are shown the joiner explicitly, which undoes any earlier
          // hide.
          try { online.showPlayer(plugin, joiner); } catch (Throwable ignored) { }
        }
      }
    }
  }
}
