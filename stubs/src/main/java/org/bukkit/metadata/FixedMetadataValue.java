// Stand-in of the Paper API (org.bukkit.metadata.FixedMetadataValue), written from this plug-in's calls.
package org.bukkit.metadata;

import java.lang.ref.WeakReference;
import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final WeakReference<Plugin> owningPlugin;
    private final Object internalValue;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = new WeakReference<>(owningPlugin);
        this.internalValue = value;
    }

    /**
     * A string that does not parse throws NumberFormatException here, unlike Bukkit, which gives
     * 0.
     */
    public int asInt() { return internalValue instanceof Number n ? n.intValue() : internalValue instanceof String s ? Integer.parseInt(s) : 0; }
    public String asString() { return internalValue == null ? "" : internalValue.toString(); }
    public Plugin getOwningPlugin() { return owningPlugin.get(); }
}
