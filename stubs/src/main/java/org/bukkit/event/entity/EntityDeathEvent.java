// Stand-in of Bukkit's EntityDeathEvent, from this plug-in's calls.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private final List<ItemStack> drops;
    private int dropExp;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops, int droppedExp) { super(entity); this.drops = drops; this.dropExp = droppedExp; }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public List<ItemStack> getDrops() { return drops; }
    /**
     * No getDroppedExp here, so the set value cannot be read back.
     */
    public void setDroppedExp(int exp) { this.dropExp = exp; }
}
