// Stand-in of Bukkit's PersistentDataHolder, from this plug-in's calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
