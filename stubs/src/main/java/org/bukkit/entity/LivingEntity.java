// Stand-in of the Paper API (org.bukkit.entity.LivingEntity), written from this plug-in's calls.
package org.bukkit.entity;

import org.bukkit.attribute.Attributable;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
}
