// Stand-in of the Paper API (org.bukkit.entity.AreaEffectCloud), written from this plug-in's calls.
package org.bukkit.entity;

public interface AreaEffectCloud extends Entity {
}
