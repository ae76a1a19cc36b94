// Stand-in of the Paper API (org.bukkit.metadata.MetadataValue), written from this plug-in's calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    int asInt();
    String asString();
    Plugin getOwningPlugin();
}
