// Stand-in of Bukkit's EntityPotionEffectEvent, from this plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffect;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final PotionEffect oldEffect, newEffect;
    private final Cause cause;
    private final Action action;

    /**
     * The override flag is ignored in this stub, whereas Bukkit keeps it for isOverride and
     * setOverride.
     */
    public EntityPotionEffectEvent(LivingEntity livingEntity, PotionEffect oldEffect, PotionEffect newEffect, Cause cause, Action action, boolean override) {
        super(livingEntity); this.oldEffect = oldEffect; this.newEffect = newEffect; this.cause = cause; this.action = action;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public PotionEffect getNewEffect() { return newEffect; }
    public Cause getCause() { return cause; }
    public Action getAction() { return action; }

    public enum Action { ADDED, CHANGED, CLEARED, REMOVED }

    public enum Cause { ARROW, ATTACK, BEACON, COMMAND, FOOD, MILK, PLUGIN, POTION_DRINK, POTION_SPLASH, UNKNOWN }
}
