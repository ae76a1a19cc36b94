/*
 * Keeps nicknames per player UUID in an in-memory concurrent map backed by a nicks database table.
 * load replaces the map with the table contents. setNick sanitizes the input, updates the map,
 * hands an upsert to the database's submitWrite and applies the name at once. clearNick removes
 * the entry, queues a delete and resets the player's name. Lookups read only the map, which is
 * updated before any write is queued. findRealName turns a typed name or nickname back into a real
 * player name, comparing nicknames with their codes stripped.
 */
package com.quavora.megaessentials.manager;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class NickManager {
  private final MegaEssentialsLite plugin; private final Map<UUID,String> nicks=new ConcurrentHashMap<>(); public NickManager(MegaEssentialsLite p){this.plugin=p;}
  /**
   * The map is cleared before the query, so a failed load leaves no nicknames. Rows with an
   * unparsable UUID are skipped one by one.
   */
  public void load(){ nicks.clear(); try(PreparedStatement ps=plugin.getDatabase().connection().prepareStatement("SELECT uuid,nick FROM nicks"); ResultSet rs=ps.executeQuery()){ while(rs.next()) try{ nicks.put(UUID.fromString(rs.getString(1)), rs.getString(2)); }catch(Throwable ignored){} }catch(Throwable t){ plugin.getLogger().warning("Could not load nicknames: " + t.getMessage()); } }
  public String getNick(UUID uuid){ return uuid==null?null:nicks.get(uuid); }
  /**
   * A missing or blank nickname falls back to the given name.
   */
  public String getDisplayName(UUID uuid, String fallback){ String n=getNick(uuid); return n==null||n.isBlank()?fallback:n; }
  /**
   * Returns false for null or blank input, and also when sanitizing leaves nothing, such as a
   * blacklisted name. The ON CONFLICT upsert keeps one row per UUID.
   */
  public boolean setNick(Player p, String raw){ if(p==null||raw==null||raw.isBlank()) return false; String nick=sanitize(p, raw); if(nick.isBlank()) return false; nicks.put(p.getUniqueId(), nick); plugin.getDatabase().submitWrite(() -> { try(PreparedStatement ps=plugin.getDatabase().connection().prepareStatement("INSERT INTO nicks(uuid,nick) VALUES(?,?) ON CONFLICT(uuid) DO UPDATE SET nick=excluded.nick")){ ps.setString(1,p.getUniqueId().toString()); ps.setString(2,nick); ps.executeUpdate(); }catch(Throwable t){ plugin.getLogger().warning("Could not save the nickname of " + p.getName() + ": " + t.getMessage()); } }); applyNick(p); return true; }
  public void clearNick(Player p){ if(p==null) return; nicks.remove(p.getUniqueId()); plugin.getDatabase().submitWrite(() -> { try(PreparedStatement ps=plugin.getDatabase().connection().prepareStatement("DELETE FROM nicks WHERE uuid=?")){ ps.setString(1,p.getUniqueId().toString()); ps.executeUpdate(); }catch(Throwable ignored){} }); try{ plugin.updatePlayerName(p); }catch(Throwable ignored){} }
  /**
   * Search order: online real names against the raw query, then online nicknames, then every
   * stored nickname. The query is color-translated and stripped first, so "&cBob" matches a
   * nickname shown as "Bob". An offline match returns the offline player's name, which may be
   * null.
   */
  public String findRealName(String query){ if(query==null||query.isBlank()) return null; String stripped=TextUtil.strip(TextUtil.color(query)).toLowerCase(); for(Player online:Bukkit.getOnlinePlayers()){ if(online.getName().equalsIgnoreCase(query)) return online.getName(); String nick=nicks.get(online.getUniqueId()); if(nick!=null && TextUtil.strip(TextUtil.color(nick)).equalsIgnoreCase(stripped)) return online.getName(); } for(Map.Entry<UUID,String> e:nicks.entrySet()){ String raw=e.getValue(); if(raw!=null && TextUtil.strip(TextUtil.color(raw)).equalsIgnoreCase(stripped)) return Bukkit.getOfflinePlayer(e.getKey()).getName(); } return null; }
  /**
   * With no nickname the player's standard name is restored instead. Otherwise the nickname sets
   * both the display name and the tab-list name.
   */
  public void applyNick(Player p){ if(p==null) return; String nick=nicks.get(p.getUniqueId()); if(nick==null||nick.isBlank()){ try{ plugin.updatePlayerName(p);}catch(Throwable ignored){} return; } try{ p.displayName(TextUtil.component(nick)); p.playerListName(TextUtil.component(nick)); }catch(Throwable ignored){} }
  /**
   * Trims the input and removes &-color codes (0-9, a-f, #, x) and formatting codes (k-o, r)
   * unless config or a permission allows them. For example, "&cBob" without color rights becomes
   * "Bob". It then truncates to nicks.max-length (default 24), counting any kept codes as
   * characters. Each blacklist regex is matched with find against the stripped text, so a match
   * anywhere rejects the name. Invalid patterns are skipped.
   */
  private String sanitize(Player p, String input){ String out=input.trim(); boolean allowColors=plugin.getConfig().getBoolean("nicks.allow-colors", false) || p.hasPermission("megaessentials.nick.colors"); boolean allowFormats=plugin.getConfig().getBoolean("nicks.allow-formatting", false) || p.hasPermission("megaessentials.nick.formats"); if(!allowColors) out=out.replaceAll("(?i)&[#0-9A-FX]", ""); if(!allowFormats) out=out.replaceAll("(?i)&[K-OR]", ""); int max=plugin.getConfig().getInt("nicks.max-length", 24); out=out.length()>max?out.substring(0,max):out; List<String> pats=plugin.getConfig().getStringList("nicks.blacklist"); for(String pat:pats) try{ if(Pattern.compile(pat).matcher(TextUtil.strip(TextUtil.color(out))).find()) return ""; }catch(Throwable ignored){} return out; }
}
