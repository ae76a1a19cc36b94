// Stand-in of Bukkit's PlayerRegisterChannelEvent, from this plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRegisterChannelEvent extends PlayerChannelEvent {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }

    public PlayerRegisterChannelEvent(Player player, String channel) { super(player, channel); }
}
