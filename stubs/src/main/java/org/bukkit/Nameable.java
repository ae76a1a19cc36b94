// Stand-in of the Paper API (org.bukkit.Nameable), written from this plug-in's calls.
package org.bukkit;

import net.kyori.adventure.text.Component;

public interface Nameable {
    Component customName();
    void customName(Component customName);
}
