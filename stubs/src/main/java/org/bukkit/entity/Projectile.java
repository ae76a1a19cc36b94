// Stand-in of the Paper API (org.bukkit.entity.Projectile), written from this plug-in's calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
