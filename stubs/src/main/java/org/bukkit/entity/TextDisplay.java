// Stand-in of the Paper API (org.bukkit.entity.TextDisplay), written from this plug-in's calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display {
    Component text();
    void text(Component text);
    TextAlignment getAlignment();
    void setAlignment(TextAlignment alignment);
    boolean isSeeThrough();
    void setSeeThrough(boolean seeThrough);
    boolean isShadowed();
    void setShadowed(boolean shadow);

    enum TextAlignment { CENTER, LEFT, RIGHT }
}
