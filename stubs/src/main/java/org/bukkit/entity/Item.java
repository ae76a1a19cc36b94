// Stand-in of the Paper API (org.bukkit.entity.Item), written from this plug-in's calls.
package org.bukkit.entity;

public interface Item extends Entity {
}
