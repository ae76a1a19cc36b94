/*
 * Bukkit listener that restores and clears per-player data in the plugin's shared runtime state as
 * players join and quit, records a return location on teleport and death, and enforces freeze on
 * movement and commands. Join and quit messages come from config with {player} replaced by the
 * player's name, and they only replace the server's default message when they are non-blank and
 * chat.enabled is true. Quit removes most UUID-keyed entries but leaves vanished and flyMode in
 * place, which is what lets the join handler re-apply vanish and flight after a reconnect.
 */
package com.quavora.megaessentials.listeners;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.state.RuntimeState;
import com.quavora.megaessentials.util.TextUtil;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class PlayerListener implements Listener {

    /**
     * Gives access to config, runtime state and the optional integrations; the nick manager,
     * Discord and economy getters are null-checked before use.
     */
    private final MegaEssentialsLite plugin;

    public PlayerListener(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();

        // refresh LP prefix/suffix cache for this player so chat formatting
        // is ready when they send a message.
        if (plugin.getConfig().getBoolean("chat.use-luckperms-prefix-suffix", true)) {
            // This whole block is skipped only when the key is explicitly false, because a missing
            // key defaults to true.
            plugin.getLuckPerms().warmCache(p.getUniqueId());
            // also push the prefix-aware formatted name into the player list.
            plugin.updatePlayerName(p);
        }

        // re-apply an active nickname, if any.
        if (plugin.getNickManager() != null) plugin.getNickManager().applyNick(p);

        // keep the sorted online-name list free of duplicates.
        plugin.getRuntime().onlinePlayerNames.remove(p.getName());
        plugin.getRuntime().onlinePlayerNames.add(p.getName());
        // Each join re-sorts the whole list, while quit only removes a name, so the list stays
        // sorted, e.g. "alice", "Bob", "carl" regardless of case.
        plugin.getRuntime().onlinePlayerNames.sort(String.CASE_INSENSITIVE_ORDER);

        // custom join message
        String join = plugin.getConfig().getString("chat.join-message", "");
        // This runs before the vanish check below, so a vanished player's custom message is
        // overwritten with null there.
        if (join != null && !join.isBlank() && plugin.getConfig().getBoolean("chat.enabled", true)) {
            e.joinMessage(TextUtil.component(join.replace("{player}", p.getName())));
        }

        // first-join welcome message
        if (!p.hasPlayedBefore() && plugin.getConfig().getBoolean("first-join.enabled", true)) {
            String msg = plugin.getConfig().getString("first-join.message", "");
            if (msg != null && !msg.isBlank()) {
                // The starting balance is stored in cents and formatted by the economy; with no
                // economy the placeholder becomes "0".
                String starter = plugin.getEconomy() == null ? "0" : plugin.getEconomy().formatCents(plugin.getEconomy().startingBalanceCents());
                p.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        msg.replace("{player}", p.getName()).replace("{starter_balance}", starter)));
            }
        }

        // re-apply flight if they had it before
        if (plugin.getRuntime().flyMode.contains(p.getUniqueId())) {
            // Only permission to fly is restored, not active flight.
            p.setAllowFlight(true);
        }

        // re-apply vanish on rejoin: hide from all players lacking the
        // permission megaessentials.vanish.see.
        if (plugin.getRuntime().vanished.contains(p.getUniqueId())) {
            // A null join message suppresses the broadcast entirely.
            e.joinMessage(null);
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online == null || online.equals(p)) continue;
                if (!online.hasPermission("megaessentials.vanish.see")) {
                    // Each hide is wrapped separately so a failure for one viewer does not stop
                    // hiding from the rest.
                    try { online.hidePlayer(plugin, p); } catch (Throwable ignored) {}
                }
            }
        }

        // Discord join hook
        if (plugin.getDiscord() != null) {
            try { plugin.getDiscord().sendJoin(p); } catch (Throwable ignored) {}
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // drop LP prefix/suffix cache entry
        plugin.getLuckPerms().dropCache(p.getUniqueId());
        // Discord hook fires before state cleanup.
        try { if (plugin.getDiscord() != null) plugin.getDiscord().sendQuit(p); } catch (Throwable ignored) {}

        // The name is removed before the state cleanup and quit message, and before any later join
        // by the same name re-adds it.
        plugin.getRuntime().onlinePlayerNames.remove(p.getName());

        // cleanup state
        plugin.getRuntime().lastLocation.remove(p.getUniqueId());
        // vanished is deliberately not cleared here, since it is read below to silence the quit
        // message and by onJoin on the next login.
        plugin.getRuntime().tpaRequests.remove(p.getUniqueId());
        plugin.getRuntime().tpaCooldown.remove(p.getUniqueId());
        plugin.getRuntime().lastMessaged.remove(p.getUniqueId());
        plugin.getRuntime().afkPlayers.remove(p.getUniqueId());
        plugin.getRuntime().commandSpy.remove(p.getUniqueId());
        plugin.getRuntime().socialSpy.remove(p.getUniqueId());
        plugin.getRuntime().msgToggled.remove(p.getUniqueId());
        plugin.getRuntime().frozen.remove(p.getUniqueId());
        plugin.getRuntime().ignoring.remove(p.getUniqueId());
        plugin.getRuntime().cooldowns.clearAll(p.getUniqueId());

        String quit = plugin.getConfig().getString("chat.quit-message", "");
        // a vanished player leaves as silently as they joined
        if (plugin.getRuntime().vanished.contains(p.getUniqueId())) {
            // A vanished player gets no quit broadcast even when a custom quit message is
            // configured.
            e.quitMessage(null);
        } else if (quit != null && !quit.isBlank() && plugin.getConfig().getBoolean("chat.enabled", true)) {
            e.quitMessage(TextUtil.component(quit.replace("{player}", p.getName())));
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent e) {
        // back-command location tracking
        if (!plugin.getConfig().getBoolean("modules.teleports", true)) return;
        Player p = e.getPlayer();
        Location from = e.getFrom();
        // Teleports with no origin world are not recorded, so /back keeps its previous target.
        if (from == null || from.getWorld() == null) return;
        // The origin is cloned because Location is mutable; each teleport or death overwrites the
        // single stored record, so only the latest one survives.
        plugin.getRuntime().lastLocation.put(p.getUniqueId(),
                new RuntimeState.LocationRecord(from.clone(), System.currentTimeMillis()));
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        Location deathLoc = p.getLocation();

        // store the death location so /back can return to it.
        plugin.getRuntime().lastLocation.put(p.getUniqueId(),
                new RuntimeState.LocationRecord(deathLoc.clone(), System.currentTimeMillis()));

        // death coordinates message
        if (plugin.getConfig().getBoolean("misc.death-coords", true)) {
            String msg = plugin.getConfig().getString("misc.death-coords-message",
                    "&cYou died at &fX:{x} Y:{y} Z:{z} &7in &f{world}");
            // Block coordinates are floored, e.g. a death at X -12.7, Y 64.0 shows {x} as -13 and
            // {y} as 64.
            msg = msg
                    .replace("{x}", String.valueOf(deathLoc.getBlockX()))
                    .replace("{y}", String.valueOf(deathLoc.getBlockY()))
                    .replace("{z}", String.valueOf(deathLoc.getBlockZ()))
                    .replace("{world}", deathLoc.getWorld() == null ? "world" : deathLoc.getWorld().getName());
            p.sendMessage(TextUtil.color(msg));
        }

        // Discord death event, independent of the death-coords chat toggle.
        try {
            if (plugin.getDiscord() != null) {
                // "world" is used as a fallback name when the location has no world.
                String w = deathLoc.getWorld() == null ? "world" : deathLoc.getWorld().getName();
                plugin.getDiscord().sendDeath(p, w, deathLoc.getBlockX(), deathLoc.getBlockY(), deathLoc.getBlockZ());
            }
        } catch (Throwable ignored) {}
    }

    // ---------------- freeze ----------------

    @EventHandler(ignoreCancelled = true)
    public void onFrozenMove(PlayerMoveEvent e) {
        if (!plugin.getRuntime().frozen.contains(e.getPlayer().getUniqueId())) return;
        // Only crossing into another block is blocked, so a frozen player can still turn their
        // head or move within one block, e.g. X 10.2 to 10.8 stays in block 10.
        if (e.getFrom().getBlockX() == e.getTo().getBlockX()
                && e.getFrom().getBlockY() == e.getTo().getBlockY()
                && e.getFrom().getBlockZ() == e.getTo().getBlockZ()) return;

        // Resetting the destination instead of cancelling snaps the player back to where they
        // stood.
        e.setTo(e.getFrom());
        e.getPlayer().sendActionBar(TextUtil.component(plugin.getConfig().getString("freeze.actionbar-message",
                "&c&lYou are frozen. Wait for a staff member.")));
    }

    @EventHandler(ignoreCancelled = true)
    public void onFrozenCommand(PlayerCommandPreprocessEvent e) {
        if (!plugin.getRuntime().frozen.contains(e.getPlayer().getUniqueId())) return;
        // Lowercasing lets "/HelpOp" match; the prefix check also lets these commands pass with
        // any arguments.
        String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
        // allow restricted commands (/helpop, /helpme, /freeze)
        if (msg.startsWith("/freeze") || msg.startsWith("/helpop") || msg.startsWith("/helpme")) return;
        // Every other command is swallowed and the frozen notice is shown again in the action bar.
        e.setCancelled(true);
        e.getPlayer().sendActionBar(TextUtil.component(plugin.getConfig().getString("freeze.actionbar-message",
                "&c&lYou are frozen. Wait for a staff member.")));
    }
}
