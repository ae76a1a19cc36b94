// Stand-in of the Paper API (org.bukkit.entity.TNTPrimed), written from this plug-in's calls.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
}
