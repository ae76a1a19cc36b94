/*
 * Connects this server to a proxy over the "BungeeCord" plugin-message channel, reading its
 * settings from the plugin config on every call. start registers the channel both ways, sets the
 * started flag and asks for the server list, and stop undoes this and empties the cached names.
 * Outgoing commands go through sendMessage, which serialises them with DataOutputStream and sends
 * them via a player. connect uses the given player, while sendPlayer and requestServerList borrow
 * whichever player is online. Replies reach onPluginMessageReceived, which refills the
 * knownServers set that knownServers() hands out as a sorted snapshot.
 */
package com.quavora.megaessentials.proxy;

import com.quavora.megaessentials.MegaEssentialsLite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class ProxySupport implements PluginMessageListener {

    private final MegaEssentialsLite plugin;
    /**
     * Cache of names from the last GetServers reply; emptied on stop and again before each reply
     * is parsed.
     */
    private final Set<String> knownServers = ConcurrentHashMap.newKeySet();
    /**
     * Gates onPluginMessageReceived, and makes stop do nothing until start has registered the
     * channel.
     */
    private volatile boolean started;

    public ProxySupport(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("proxy.enabled", false);
    }

    public String getMode() {
        return plugin.getConfig().getString("proxy.mode", "bungeecord").toLowerCase(Locale.ROOT);
    }

    /**
     * Resolution order is a non-blank proxy.server-name, then a non-blank server-name, each
     * trimmed, else "paper"; e.g. proxy.server-name "  " with server-name " lobby " gives "lobby".
     */
    public String getServerName() {
        String configured = plugin.getConfig().getString("proxy.server-name", "");
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }
        String fallback = plugin.getConfig().getString("server-name", "");
        if (fallback != null && !fallback.isBlank()) {
            return fallback.trim();
        }
        return "paper";
    }

    public String getDisplayName() {
        String configured = plugin.getConfig().getString("proxy.display-name", "");
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }
        return getServerName();
    }

    public void start() {
        // Calling stop first lets start serve as a reload: the earlier registration and cache are
        // dropped before the config is read again.
        stop();
        if (!isEnabled()) {
            return;
        }

        try {
            Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, "BungeeCord");
        } catch (Throwable ignored) {
        }

        try {
            Bukkit.getMessenger().registerIncomingPluginChannel(plugin, "BungeeCord", this);
        } catch (Throwable ignored) {
        }

        started = true;
        // With nobody online this sends nothing, so knownServers stays empty until
        // requestServerList runs again while a player is present.
        requestServerList();
        plugin.getLogger().info("Proxy support enabled (" + getMode() + ") for server '" + getServerName() + "'.");
    }

    public void stop() {
        if (!started) {
            return;
        }

        started = false;
        knownServers.clear();

        try {
            Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin, "BungeeCord");
        } catch (Throwable ignored) {
        }

        try {
            Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin, "BungeeCord", this);
        } catch (Throwable ignored) {
        }
    }

    public boolean connect(Player player, String server) {
        // True only means the message left this server, not that the proxy moved the player.
        if (!isEnabled() || player == null || server == null || server.isBlank()) {
            return false;
        }

        return sendMessage(player, out -> {
            out.writeUTF("Connect");
            out.writeUTF(server);
        });
    }

    public boolean sendPlayer(String playerName, String server) {
        if (!isEnabled() || playerName == null || playerName.isBlank() || server == null || server.isBlank()) {
            return false;
        }

        // ConnectOther names its target by string, so the carrier can be any online player.
        Player carrier = firstOnlinePlayer();
        if (carrier == null) {
            return false;
        }

        return sendMessage(carrier, out -> {
            out.writeUTF("ConnectOther");
            out.writeUTF(playerName);
            out.writeUTF(server);
        });
    }

    public void requestServerList() {
        if (!isEnabled()) {
            return;
        }

        Player carrier = firstOnlinePlayer();
        if (carrier == null) {
            return;
        }

        sendMessage(carrier, out -> out.writeUTF("GetServers"));
    }

    public Set<String> knownServers() {
        // Copies into a TreeSet so callers get a sorted, read-only snapshot that later replies
        // can't change.
        return Collections.unmodifiableSet(new TreeSet<>(knownServers));
    }

    // Plugin messages travel through a connected player, so any online one serves as carrier.
    private Player firstOnlinePlayer() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player != null && player.isOnline()) {
                return player;
            }
        }
        return null;
    }

    private boolean sendMessage(Player carrier, ThrowingConsumer<DataOutputStream> writer) {
        if (carrier == null || writer == null) {
            return false;
        }

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the DataOutputStream flushes it before the bytes are taken.
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                writer.accept(out);
            }
            carrier.sendPluginMessage(plugin, "BungeeCord", bytes.toByteArray());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!started || channel == null || !channel.equalsIgnoreCase("BungeeCord") || message == null) {
            return;
        }

        // The payload starts with a UTF subchannel name; for GetServers one comma-separated UTF
        // string follows, e.g. "lobby, survival,," yields lobby and survival, and other
        // subchannels are ignored.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            String sub = in.readUTF();
            if ("GetServers".equalsIgnoreCase(sub)) {
                // Clearing first makes each reply replace the list; if the second string can't be
                // read, the cache is left empty.
                knownServers.clear();
                String raw = in.readUTF();
                for (String server : raw.split(",")) {
                    String trimmed = server.trim();
                    if (!trimmed.isEmpty()) {
                        knownServers.add(trimmed);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @FunctionalInterface
    private interface ThrowingConsumer<T> {
        void accept(T value) throws Exception;
    }
}
