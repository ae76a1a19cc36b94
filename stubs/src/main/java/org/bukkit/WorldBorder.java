// Stand-in of the Paper API (org.bukkit.WorldBorder), written from this plug-in's calls.
package org.bukkit;

public interface WorldBorder {
    double getSize();
    boolean isInside(Location location);
}
