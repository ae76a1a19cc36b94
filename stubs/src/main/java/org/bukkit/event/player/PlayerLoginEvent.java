// Stand-in of Bukkit's PlayerLoginEvent, from this plug-in's calls.
package org.bukkit.event.player;

import java.net.InetAddress;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerLoginEvent extends PlayerEvent {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    /**
     * Hostname and address are ignored in this stub, unlike Bukkit, which keeps them for
     * getHostname and getAddress.
     */
    public PlayerLoginEvent(Player player, String hostname, InetAddress address) { super(player); }

    public Result getResult() { return result; }
    public Component kickMessage() { return message; }
    public void kickMessage(Component message) { this.message = message; }
    @Deprecated public void setKickMessage(String message) { this.message = LegacyComponentSerializer.legacySection().deserialize(message); }
    public void allow() { result = Result.ALLOWED; message = Component.empty(); }
    public void disallow(Result result, Component message) { this.result = result; this.message = message; }
    @Deprecated public void disallow(Result result, String message) { this.result = result; setKickMessage(message); }

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
}
