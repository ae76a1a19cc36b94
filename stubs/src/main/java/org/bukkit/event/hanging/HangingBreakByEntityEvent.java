// Stand-in of Bukkit's HangingBreakByEntityEvent (shares HangingBreakEvent's handlers), from this plug-in's calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;

public class HangingBreakByEntityEvent extends HangingBreakEvent {
    /**
     * No getRemover here, unlike Bukkit.
     */
    private final Entity remover;

    public HangingBreakByEntityEvent(Hanging hanging, Entity remover, RemoveCause cause) { super(hanging, cause); this.remover = remover; }

}
