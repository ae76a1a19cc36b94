// Stand-in of the Paper API (org.bukkit.entity.EntityType), written from this plug-in's calls (a subset).
package org.bukkit.entity;

public enum EntityType {
    ITEM(Item.class), TEXT_DISPLAY(TextDisplay.class), ZOMBIE(LivingEntity.class), PIG(LivingEntity.class), PLAYER(Player.class);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz) { this.clazz = clazz; }

    public boolean isAlive() { return LivingEntity.class.isAssignableFrom(clazz); }
}
