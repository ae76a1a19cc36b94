// Stand-in of Paper's PlayerAdvancementDoneEvent, from this plug-in's calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerAdvancementDoneEvent extends PlayerEvent {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private final Advancement advancement;
    private Component message;

    public PlayerAdvancementDoneEvent(Player who, Advancement advancement) { this(who, advancement, null); }
    public PlayerAdvancementDoneEvent(Player who, Advancement advancement, Component message) { super(who); this.advancement = advancement; this.message = message; }

    public Advancement getAdvancement() { return advancement; }
    public Component message() { return message; }
    public void message(Component message) { this.message = message; }
}
