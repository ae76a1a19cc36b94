// Stand-in of the Paper API (org.bukkit.entity.Animals), written from this plug-in's calls.
package org.bukkit.entity;

public interface Animals extends LivingEntity {
}
