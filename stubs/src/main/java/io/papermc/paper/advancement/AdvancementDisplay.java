// Stand-in of Paper's AdvancementDisplay, from this plug-in's calls.
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

public interface AdvancementDisplay {
    Component title();
    Component description();
    boolean doesAnnounceToChat();
}
