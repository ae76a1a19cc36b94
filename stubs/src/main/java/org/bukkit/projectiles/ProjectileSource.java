// Stand-in of the Paper API (org.bukkit.projectiles.ProjectileSource), written from this plug-in's calls.
package org.bukkit.projectiles;

/**
 * Bukkit's interface declares launchProjectile methods, and this one declares none.
 */
public interface ProjectileSource {
}
