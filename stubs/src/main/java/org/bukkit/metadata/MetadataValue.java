// Stand-in of the Paper API (org.bukkit.metadata.MetadataValue), written from this plug-in's calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    int asInt();
    long asLong();
    double asDouble();
    boolean asBoolean();
    String asString();
    Plugin getOwningPlugin();
    void invalidate();
}
