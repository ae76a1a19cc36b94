// Stand-in of the Paper API (org.bukkit.entity.FallingBlock), written from this plug-in's calls.
package org.bukkit.entity;

public interface FallingBlock extends Entity {
}
