// Stand-in of Bukkit's Listener, from this plug-in's calls.
package org.bukkit.event;

public interface Listener {
}
