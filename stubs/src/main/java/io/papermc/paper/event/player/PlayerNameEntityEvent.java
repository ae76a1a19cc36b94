// Stand-in of Paper's PlayerNameEntityEvent, from this plug-in's calls.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerNameEntityEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private LivingEntity entity;
    private Component name;
    private boolean persistent;

    public PlayerNameEntityEvent(Player player, LivingEntity entity, Component name, boolean persistent) { super(player); this.entity = entity; this.name = name; this.persistent = persistent; }

    public LivingEntity getEntity() { return entity; }
    public Component getName() { return name; }
    public void setName(Component name) { this.name = name; }
    /**
     * The persistent flag can be set but not read back here; Paper's event also has
     * isPersistent().
     */
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
}
