// Stand-in of the Paper API (org.bukkit.WorldBorder), written from this plug-in's calls.
package org.bukkit;

public interface WorldBorder {
    double getSize();
    void setSize(double newSize);
    Location getCenter();
    void setCenter(Location location);
    boolean isInside(Location location);
}
