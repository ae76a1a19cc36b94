// Stand-in of Bukkit's EntityCombustEvent, from this plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityCombustEvent extends EntityEvent implements Cancellable {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    /**
     * Unlike Bukkit, no getDuration or setDuration reads or changes this.
     */
    private float duration;

    public EntityCombustEvent(Entity combustee, float duration) { super(combustee); this.duration = duration; }

}
