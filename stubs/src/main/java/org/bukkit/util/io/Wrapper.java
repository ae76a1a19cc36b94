// Stand-in of Bukkit's Wrapper: the serialisable form of a ConfigurationSerializable.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

final class Wrapper implements Serializable {
    private static final long serialVersionUID = -986209235411767547L;

    final String type;
    final LinkedHashMap<String, Object> map;

    Wrapper(ConfigurationSerializable obj) { type = obj.getClass().getName(); map = new LinkedHashMap<>(obj.serialize()); }

    // calls the class's static deserialize(Map)
    Object unwrap() throws java.io.IOException {
        try {
            Class<?> c = Class.forName(type);
            // Only a static deserialize(Map) is tried here. Bukkit's ConfigurationSerialization
            // also accepts valueOf(Map) or a Map constructor.
            return c.getMethod("deserialize", Map.class).invoke(null, map);
        } catch (ReflectiveOperationException e) {
            throw new java.io.InvalidObjectException("Cannot deserialize " + type + ": " + e);
        }
    }
}
