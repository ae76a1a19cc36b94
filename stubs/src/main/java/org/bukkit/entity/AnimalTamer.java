// Stand-in of the Paper API (org.bukkit.entity.AnimalTamer), written from this plug-in's calls.
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    String getName();
    UUID getUniqueId();
}
