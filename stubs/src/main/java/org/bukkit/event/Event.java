// Stand-in of Bukkit's Event, from this plug-in's calls.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    private final boolean async;

    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() { return getClass().getSimpleName(); }
    // the list of the nearest class declaring static getHandlerList(), as Bukkit dispatches
    public HandlerList getHandlers() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass())
            try { return (HandlerList) c.getDeclaredMethod("getHandlerList").invoke(null); } catch (ReflectiveOperationException ignored) { }
        throw new IllegalStateException(getEventName() + " has no static getHandlerList()");
    }
    public final boolean isAsynchronous() { return async; }

    // Paper: fires this event, true unless it ended cancelled
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c) || !c.isCancelled();
    }

    public enum Result { DENY, DEFAULT, ALLOW }
}
