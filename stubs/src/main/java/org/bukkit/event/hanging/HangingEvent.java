// Stand-in of Bukkit's HangingEvent, from this plug-in's calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;

public abstract class HangingEvent extends Event {
    protected Hanging hanging;

    protected HangingEvent(Hanging painting) { this.hanging = painting; }

    public Hanging getEntity() { return hanging; }
}
