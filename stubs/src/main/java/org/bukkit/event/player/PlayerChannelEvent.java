// Stand-in of Bukkit's PlayerChannelEvent, from this plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public abstract class PlayerChannelEvent extends PlayerEvent {
    private final String channel;

    public PlayerChannelEvent(Player player, String channel) { super(player); this.channel = channel; }

    public final String getChannel() { return channel; }
}
