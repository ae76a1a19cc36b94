// Stand-in of the Paper API (org.bukkit.entity.Display), written from this plug-in's calls.
package org.bukkit.entity;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);
    void setViewRange(float range);

    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }
}
