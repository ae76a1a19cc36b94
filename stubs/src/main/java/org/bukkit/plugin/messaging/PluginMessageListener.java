// Stand-in of the Paper API (org.bukkit.plugin.messaging.PluginMessageListener), written from this plug-in's calls.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
