// Stand-in of the Paper API (org.bukkit.NamespacedKey), written from this plug-in's calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * No character check here; Bukkit rejects invalid namespaces and keys with
     * IllegalArgumentException.
     */
    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT)); }

    public String getKey() { return key; }
    @Override
    public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override
    public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override
    public String toString() { return namespace + ":" + key; }
}
