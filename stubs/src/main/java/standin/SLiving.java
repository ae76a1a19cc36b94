// Stand-in of Paper living entities (org.bukkit.entity.LivingEntity): health, max-health attribute, damage with events, death.
package standin;

import java.util.ArrayList;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;

class SLiving extends SEntity implements LivingEntity {
    double health = 20;
    Entity killer;
    private double maxHealth = 20;
    private final AttributeInstance max = new AttributeInstance() {
        @Override public Attribute getAttribute() { return Attribute.MAX_HEALTH; }
        @Override public double getValue() { return maxHealth; }
    };

    SLiving(Location location, EntityType type) { this(UUID.randomUUID(), location, type); }
    SLiving(UUID uuid, Location location, EntityType type) { super(uuid, location, type); }

    /**
     * Every attribute but max health gives null here, unlike Paper, where a living entity also has
     * others such as movement speed.
     */
    @Override public AttributeInstance getAttribute(Attribute attribute) { return attribute == Attribute.MAX_HEALTH ? max : null; }
    @Override public boolean isDead() { return health <= 0 || super.isDead(); }

    @Override public double getHealth() { return health; }

    @Override
    public void setHealth(double h) {
        if (h < 0 || h > maxHealth) throw new IllegalArgumentException("Health value (" + h + ") must be between 0 and " + maxHealth);
        boolean wasAlive = health > 0;
        health = h;
        if (h <= 0 && wasAlive) die();
    }

    @Override public void damage(double amount) { hurt(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)); }
    @Override public void damage(double amount, Entity source) { hurt(new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount)); }

    // an entity that takes no damage at all (a player in creative or spectator mode)
    boolean invulnerable() { return false; }

    private void hurt(EntityDamageEvent e) {
        if (isDead() || invulnerable()) return;
        SServer.get().plugins.callEvent(e);
        if (e.isCancelled()) return;
        killer = e instanceof EntityDamageByEntityEvent d ? d.getDamager() : null;
        setHealth(Math.max(0, health - e.getFinalDamage()));
    }

    void die() {
        // The drop list is always empty and the experience zero, unlike a server, which fills both
        // from the entity's loot.
        SServer.get().plugins.callEvent(new EntityDeathEvent(this, new ArrayList<>(), 0));
        remove();
    }
}
