/*
 * Marks players AFK after a configured idle time and can kick them once a further delay has
 * passed. Activity timestamps and the AFK set live in the plugin runtime's lastActivity and
 * afkPlayers collections. Block-changing movement, chat and most commands refresh the timestamp
 * and clear AFK. A repeating task checks the timeouts, and it only exists after start has run with
 * afk.enabled true. stop cancels the task, restores the names of online AFK players and empties
 * the set.
 */
package com.quavora.megaessentials.manager;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.scheduler.BukkitTask;

public final class AfkManager implements Listener {
  private final MegaEssentialsLite plugin; private BukkitTask task; public AfkManager(MegaEssentialsLite p){this.plugin=p;}
  /**
   * start calls stop first, so repeated starts never stack timers. It then resets every online
   * player's timestamp to now. The check runs every 200 ticks, about 10 seconds at the normal tick
   * rate, so AFK detection can lag by up to that much.
   */
  public void start(){stop(); if(!plugin.getConfig().getBoolean("afk.enabled", false)) return; for(Player p:Bukkit.getOnlinePlayers()) plugin.getRuntime().lastActivity.put(p.getUniqueId(), System.currentTimeMillis()); task=Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 200L, 200L);}
  /**
   * Only players still online get their names restored. Offline entries are simply dropped when
   * the set is cleared.
   */
  public void stop(){ if(task!=null) task.cancel(); task=null; for(UUID uuid:plugin.getRuntime().afkPlayers){ Player p=Bukkit.getPlayer(uuid); if(p!=null) restoreNames(p); } plugin.getRuntime().afkPlayers.clear(); }
  /**
   * Set.add returns false for a player who is already AFK, which prevents a second prefix and
   * broadcast. The name changes are each wrapped in try, so a failure there does not stop the
   * broadcast. An offline player is announced by UUID string.
   */
  public void setAfk(UUID uuid, boolean afk, String reason){ if(uuid==null) return; Player p=Bukkit.getPlayer(uuid); if(afk){ if(!plugin.getRuntime().afkPlayers.add(uuid)) return; if(p!=null){ String pref=plugin.getConfig().getString("afk.prefix","&8[AFK] "); try{ p.playerListName(TextUtil.component(pref+p.getName())); }catch(Throwable ignored){} try{ p.displayName(TextUtil.component(pref+p.getName())); }catch(Throwable ignored){} }
      // Going back to active returns early when the player was not AFK. The return message
      // replaces only {player}, not {reason}.
      Bukkit.broadcastMessage(TextUtil.color(plugin.getConfig().getString("afk.afk-message","&7{player} is now AFK.").replace("{player}", p==null?uuid.toString():p.getName()).replace("{reason}", reason==null?"":reason))); } else { if(!plugin.getRuntime().afkPlayers.remove(uuid)) return; if(p!=null) restoreNames(p); Bukkit.broadcastMessage(TextUtil.color(plugin.getConfig().getString("afk.return-message","&7{player} is no longer AFK.").replace("{player}", p==null?uuid.toString():p.getName()))); } }
  public boolean isAfk(UUID uuid){ return uuid!=null && plugin.getRuntime().afkPlayers.contains(uuid); }
  /**
   * The timeout has a floor of 1 second, and a kick delay of 0 disables kicking. For example, with
   * a timeout of 300 and a kick delay of 60, a player idle 300 s becomes AFK and is kicked at 360
   * s. A player with no timestamp defaults to now and never times out.
   */
  private void tick(){ if(!plugin.getConfig().getBoolean("afk.enabled", false)) return; long now=System.currentTimeMillis(); long timeout=Math.max(1L, plugin.getConfig().getLong("afk.timeout-seconds", 300L))*1000L; long kick=Math.max(0L, plugin.getConfig().getLong("afk.kick-after-seconds", 0L))*1000L; for(Player p:Bukkit.getOnlinePlayers()){ if(p.hasPermission("megaessentials.afk.bypass")) continue; long last=plugin.getRuntime().lastActivity.getOrDefault(p.getUniqueId(), now); if(!isAfk(p.getUniqueId()) && now-last>=timeout) setAfk(p.getUniqueId(), true, ""); if(kick>0 && isAfk(p.getUniqueId()) && now-last>=timeout+kick) p.kick(TextUtil.component("&cYou were kicked for being AFK for too long.")); } }
  /**
   * The timestamp is written before AFK is cleared, so the next tick measures from this moment.
   */
  private void markActive(Player p){ if(p==null) return; plugin.getRuntime().lastActivity.put(p.getUniqueId(), System.currentTimeMillis()); if(isAfk(p.getUniqueId())) setAfk(p.getUniqueId(), false, ""); }
  /**
   * The base name is reset first, and then any nickname is reapplied over it. Failures in either
   * step are ignored.
   */
  private void restoreNames(Player p){ try{ plugin.updatePlayerName(p); }catch(Throwable ig){} try{ if(plugin.getNickManager()!=null) plugin.getNickManager().applyNick(p); }catch(Throwable ig){} }
  @EventHandler public void onJoin(PlayerJoinEvent e){ plugin.getRuntime().lastActivity.put(e.getPlayer().getUniqueId(), System.currentTimeMillis()); }
  /**
   * Only a change of block coordinates counts, so turning the head or moving within one block does
   * not mark the player active.
   */
  @EventHandler(ignoreCancelled=true) public void onMove(PlayerMoveEvent e){ if(e.getFrom().getBlockX()!=e.getTo().getBlockX()||e.getFrom().getBlockY()!=e.getTo().getBlockY()||e.getFrom().getBlockZ()!=e.getTo().getBlockZ()) markActive(e.getPlayer()); }
  /**
   * AsyncChatEvent can fire off the main thread, so markActive, which touches Bukkit state and
   * broadcasts, is scheduled onto the server scheduler.
   */
  @EventHandler(ignoreCancelled=true) public void onChat(AsyncChatEvent e){ Player p=e.getPlayer(); Bukkit.getScheduler().runTask(plugin, () -> markActive(p)); }
  /**
   * This case-insensitive match covers /afk and /megaessentialslite:afk with or without arguments.
   * Running the AFK command therefore does not immediately clear the status it sets.
   */
  @EventHandler(ignoreCancelled=true) public void onCommand(PlayerCommandPreprocessEvent e){ if(e.getMessage().matches("(?is)/(megaessentialslite:)?afk( .*)?")) return; markActive(e.getPlayer()); }
}
