// Stand-in of Bukkit's EntityDamageEvent, from this plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) { super(damagee); this.cause = cause; this.damage = damage; }

    public DamageCause getCause() { return cause; }
    /**
     * Returns the raw damage given to the constructor in this stub, whereas Bukkit sums the damage
     * with all its modifiers.
     */
    public final double getFinalDamage() { return damage; }

    public enum DamageCause {
        KILL, CONTACT, ENTITY_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, LAVA, DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION,
        VOID, LIGHTNING, STARVATION, POISON, MAGIC, WITHER, FALLING_BLOCK, CUSTOM
    }
}
