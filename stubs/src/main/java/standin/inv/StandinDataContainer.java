// Stand-in: a working PersistentDataContainer (values kept in primitive form), from this plug-in's calls.
package standin.inv;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandinDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null key, type or value throws NullPointerException here, while Paper's container
        // throws IllegalArgumentException for each.
        values.put(Objects.requireNonNull(key), Objects.requireNonNull(type.toPrimitive(Objects.requireNonNull(value), this)));
    }

    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return type.getPrimitiveType().isInstance(values.get(key)); }
    @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object raw = values.get(key);
        if (raw == null) return null;
        if (!type.getPrimitiveType().isInstance(raw)) throw new IllegalArgumentException("The found tag instance (" + raw.getClass().getSimpleName() + ") cannot store " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(raw), this);
    }

    @Override public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) { C v = get(key, type); return v != null ? v : defaultValue; }
    @Override public void remove(NamespacedKey key) { values.remove(key); }
    @Override public boolean isEmpty() { return values.isEmpty(); }

    public StandinDataContainer copy() { return fromMap(toMap()); }

    // "namespace:key" -> value; nested containers become maps
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k.toString(), v instanceof StandinDataContainer c ? c.toMap() : v));
        return map;
    }

    @SuppressWarnings("unchecked")
    public static StandinDataContainer fromMap(Map<String, Object> map) {
        StandinDataContainer c = new StandinDataContainer();
        map.forEach((k, v) -> c.values.put(new NamespacedKey(k.substring(0, k.indexOf(':')), k.substring(k.indexOf(':') + 1)), v instanceof Map<?, ?> m ? fromMap((Map<String, Object>) m) : v));
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandinDataContainer c) || !values.keySet().equals(c.values.keySet())) return false;
        // Array values such as byte or int arrays are compared by reference here, while Paper
        // compares the stored tags by their content.
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) if (!Objects.equals(e.getValue(), c.values.get(e.getKey()))) return false;
        return true;
    }

    @Override public int hashCode() { return values.keySet().hashCode(); }
    @Override public String toString() { return values.toString(); }
}
