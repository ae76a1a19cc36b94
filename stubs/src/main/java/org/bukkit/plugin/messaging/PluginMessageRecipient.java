// Stand-in of the Paper API (org.bukkit.plugin.messaging.PluginMessageRecipient), written from this plug-in's calls.
package org.bukkit.plugin.messaging;

import java.util.Set;
import org.bukkit.plugin.Plugin;

public interface PluginMessageRecipient {
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    Set<String> getListeningPluginChannels();
}
