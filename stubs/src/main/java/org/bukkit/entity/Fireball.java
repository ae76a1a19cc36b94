// Stand-in of the Paper API (org.bukkit.entity.Fireball), written from this plug-in's calls.
package org.bukkit.entity;

public interface Fireball extends Projectile {
}
