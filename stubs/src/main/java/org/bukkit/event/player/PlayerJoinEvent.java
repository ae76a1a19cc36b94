// Stand-in of Paper's PlayerJoinEvent, from this plug-in's calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends PlayerEvent {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private Component joinMessage;

    public PlayerJoinEvent(Player playerJoined, Component joinMessage) { super(playerJoined); this.joinMessage = joinMessage; }

    public Component joinMessage() { return joinMessage; }
    public void joinMessage(Component joinMessage) { this.joinMessage = joinMessage; }
}
