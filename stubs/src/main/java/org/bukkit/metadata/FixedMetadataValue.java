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

    public Object value() { return internalValue; }
    public int asInt() { return internalValue instanceof Number n ? n.intValue() : internalValue instanceof String s ? Integer.parseInt(s) : 0; }
    public long asLong() { return internalValue instanceof Number n ? n.longValue() : internalValue instanceof String s ? Long.parseLong(s) : 0; }
    public double asDouble() { return internalValue instanceof Number n ? n.doubleValue() : internalValue instanceof String s ? Double.parseDouble(s) : 0; }
    public boolean asBoolean() { return internalValue instanceof Boolean b ? b : internalValue instanceof Number n ? n.intValue() != 0 : Boolean.parseBoolean(asString()); }
    public String asString() { return internalValue == null ? "" : internalValue.toString(); }
    public Plugin getOwningPlugin() { return owningPlugin.get(); }
    public void invalidate() {}
}
