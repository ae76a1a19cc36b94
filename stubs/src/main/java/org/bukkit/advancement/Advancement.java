// Stand-in of the Paper API (org.bukkit.advancement.Advancement), written from this plug-in's calls.
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;

public interface Advancement {
    AdvancementDisplay getDisplay();
}
