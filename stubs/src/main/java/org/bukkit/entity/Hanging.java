// Stand-in of the Paper API (org.bukkit.entity.Hanging), written from this plug-in's calls.
package org.bukkit.entity;

public interface Hanging extends Entity {
}
