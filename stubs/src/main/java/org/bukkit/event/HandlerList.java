// Stand-in of Bukkit's HandlerList: an identity per event type (the server keeps the handlers).
package org.bukkit.event;

/**
 * Empty here; Bukkit's HandlerList itself holds the registered listeners.
 */
public class HandlerList {
}
