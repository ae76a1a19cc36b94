// Stand-in of the Paper API (org.bukkit.plugin.PluginManager), written from this plug-in's calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);
    void callEvent(Event event) throws IllegalStateException;
    void registerEvents(Listener listener, Plugin plugin);
    void disablePlugin(Plugin plugin);
}
