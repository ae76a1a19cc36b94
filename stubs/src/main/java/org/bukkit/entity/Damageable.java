// Stand-in of the Paper API (org.bukkit.entity.Damageable), written from this plug-in's calls.
package org.bukkit.entity;

public interface Damageable extends Entity {
    void damage(double amount);
    void damage(double amount, Entity source);
    double getHealth();
    void setHealth(double health);
}
