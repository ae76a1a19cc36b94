// Stand-in of the Paper API (org.bukkit.entity.EntityType), written from this plug-in's calls (a subset).
package org.bukkit.entity;

public enum EntityType {
    ITEM(Item.class), EXPERIENCE_ORB(ExperienceOrb.class), AREA_EFFECT_CLOUD(AreaEffectCloud.class), TNT(TNTPrimed.class),
    FALLING_BLOCK(FallingBlock.class), TEXT_DISPLAY(TextDisplay.class), ZOMBIE(LivingEntity.class), SKELETON(LivingEntity.class),
    CREEPER(LivingEntity.class), COW(LivingEntity.class), PIG(LivingEntity.class), SHEEP(LivingEntity.class),
    VILLAGER(LivingEntity.class), PLAYER(Player.class);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz) { this.clazz = clazz; }

    public Class<? extends Entity> getEntityClass() { return clazz; }
    public boolean isAlive() { return LivingEntity.class.isAssignableFrom(clazz); }
}
