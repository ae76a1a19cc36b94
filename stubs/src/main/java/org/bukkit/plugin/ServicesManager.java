// Stand-in of the Paper API (org.bukkit.plugin.ServicesManager), written from this plug-in's calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    <T> T load(Class<T> service);
}
