// Stand-in of the Paper API (org.bukkit.entity.ExperienceOrb), written from this plug-in's calls.
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
}
