// Stand-in of the Paper API (org.bukkit.entity.Tameable), written from this plug-in's calls.
package org.bukkit.entity;

public interface Tameable extends Animals {
    AnimalTamer getOwner();
}
