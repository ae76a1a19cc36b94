// Stand-in of the Paper API (org.bukkit.entity.TextDisplay), written from this plug-in's calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display {
    Component text();
    void text(Component text);
    void setAlignment(TextAlignment alignment);
    void setSeeThrough(boolean seeThrough);
    void setShadowed(boolean shadow);

    enum TextAlignment { CENTER, LEFT, RIGHT }
}
