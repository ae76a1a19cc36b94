// Stand-in of Bukkit's Event, from this plug-in's calls.
package org.bukkit.event;

public abstract class Event {
    public Event() { this(false); }
    public Event(boolean isAsync) {}

    public String getEventName() { return getClass().getSimpleName(); }

    public enum Result { DENY, DEFAULT, ALLOW }
}
