// Stand-in of Bukkit's PersistentDataAdapterContext, from this plug-in's calls.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
}
