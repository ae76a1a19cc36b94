// Stand-in of the Paper API (org.bukkit.metadata.Metadatable), written from this plug-in's calls.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    void setMetadata(String metadataKey, MetadataValue newMetadataValue);
    List<MetadataValue> getMetadata(String metadataKey);
}
