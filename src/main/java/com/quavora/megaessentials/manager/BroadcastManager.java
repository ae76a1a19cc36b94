/*
 * Periodically sends one message from broadcasts.messages, with a prefix, to online players who
 * have the receive permission and lack the mute permission. start replaces any existing timer and
 * only schedules one when broadcasts.enabled is true. Messages are picked at random or in
 * rotation.
 */
package com.quavora.megaessentials.manager;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class BroadcastManager {
  private final MegaEssentialsLite plugin; private BukkitTask task; private int index=0; public BroadcastManager(MegaEssentialsLite p){this.plugin=p;}
  /**
   * The interval has a floor of 60 seconds and is converted to ticks with ×20. For example, a
   * configured 30 becomes 60, which gives 1200 ticks.
   */
  public void start(){stop(); if(!plugin.getConfig().getBoolean("broadcasts.enabled", false)) return; long interval=Math.max(60L, plugin.getConfig().getLong("broadcasts.interval-seconds", 600L)); task=Bukkit.getScheduler().runTaskTimer(plugin, this::broadcastNext, interval*20L, interval*20L);}
  public void stop(){ if(task!=null) task.cancel(); task=null; }
  public void reload(){ start(); }
  /**
   * The list is re-read on every run, so config edits apply without a restart. The rotation index
   * survives reloads and wraps by modulo, so after the list shrinks the rotation simply resumes at
   * index % size. Random order can repeat messages.
   */
  private void broadcastNext(){ List<String> messages=new ArrayList<>(plugin.getConfig().getStringList("broadcasts.messages")); if(messages.isEmpty()) return; boolean random=plugin.getConfig().getBoolean("broadcasts.random-order", false); String pref=plugin.getConfig().getString("broadcasts.prefix", "&b&lServer &8» &r"); String msg=random ? messages.get(ThreadLocalRandom.current().nextInt(messages.size())) : messages.get(index++ % messages.size()); String out=TextUtil.color(pref+msg); for(Player p:Bukkit.getOnlinePlayers()) if(!p.hasPermission("megaessentials.broadcast.mute") && p.hasPermission("megaessentials.broadcast.receive")) p.sendMessage(out); }
}
