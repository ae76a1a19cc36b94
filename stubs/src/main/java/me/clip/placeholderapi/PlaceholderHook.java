// Stand-in of PlaceholderAPI's PlaceholderHook, from this plug-in's calls.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderHook {
    public String onRequest(OfflinePlayer player, String params) {
        return player != null && player.isOnline() ? onPlaceholderRequest(player.getPlayer(), params) : onPlaceholderRequest(null, params);
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }
}
