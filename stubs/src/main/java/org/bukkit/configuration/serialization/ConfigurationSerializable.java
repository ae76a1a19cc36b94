// Stand-in of Bukkit's ConfigurationSerializable, from this plug-in's calls.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
