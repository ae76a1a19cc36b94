// Stand-in: a working ItemMeta (display name, lore, persistent data), from this plug-in's calls.
package standin.inv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class StandinMeta implements ItemMeta {
    static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder().character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private Component displayName;
    private List<Component> lore;
    private StandinDataContainer pdc = new StandinDataContainer();

    /**
     * Only player heads get their own meta class here, while Bukkit's item factory gives many
     * other materials, such as books, potions and leather armour, their own meta types.
     */
    public static ItemMeta forType(Material type) { return type == Material.PLAYER_HEAD ? new StandinSkullMeta() : new StandinMeta(); }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component displayName) { this.displayName = displayName; }
    @Override public String getDisplayName() { return displayName == null ? "" : LEGACY.serialize(displayName); }
    @Override public void setDisplayName(String name) { displayName = name == null ? null : LEGACY.deserialize(name); }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore.stream().map(LEGACY::serialize).toList()); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore.stream().map(s -> (Component) LEGACY.deserialize(s)).toList()); }
    @Override public StandinDataContainer getPersistentDataContainer() { return pdc; }

    // true when nothing is set (an ItemStack with a blank meta has no meta)
    public boolean isBlank() { return displayName == null && !hasLore() && pdc.isEmpty(); }

    @Override
    public StandinMeta clone() {
        try {
            StandinMeta m = (StandinMeta) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.pdc = pdc.copy();
            return m;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        // Unlike CraftBukkit, this map has no meta-type entry and keeps name and lore as legacy
        // section-sign text rather than JSON.
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("display-name", LEGACY.serialize(displayName));
        if (lore != null) map.put("lore", getLore());
        if (!pdc.isEmpty()) map.put("PublicBukkitValues", pdc.toMap());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemMeta deserialize(Material type, Map<String, Object> map) {
        StandinMeta m = (StandinMeta) forType(type);
        if (map.get("display-name") instanceof String s) m.setDisplayName(s);
        if (map.get("lore") instanceof List<?> l) m.setLore((List<String>) l);
        if (map.get("PublicBukkitValues") instanceof Map<?, ?> p) m.pdc = StandinDataContainer.fromMap((Map<String, Object>) p);
        if (m instanceof StandinSkullMeta sm) sm.read(map);
        return m;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinMeta m && o.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(hasLore() ? lore : null, m.hasLore() ? m.lore : null) && pdc.equals(m.pdc);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore); }
    @Override public String toString() { return "Meta" + serialize(); }
}
