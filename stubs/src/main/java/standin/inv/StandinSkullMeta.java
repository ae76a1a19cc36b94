// Stand-in: a working SkullMeta (owner kept by UUID and name), from this plug-in's calls.
package standin.inv;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

public class StandinSkullMeta extends StandinMeta implements SkullMeta {
    private UUID ownerId;
    private String ownerName;

    @Override public String getOwner() { return ownerName; }
    boolean hasOwner() { return ownerId != null || ownerName != null; }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        ownerId = owner == null ? null : owner.getUniqueId();
        ownerName = owner == null ? null : owner.getName();
        return true;
    }

    @Override public boolean isBlank() { return super.isBlank() && !hasOwner(); }
    @Override public StandinSkullMeta clone() { return (StandinSkullMeta) super.clone(); }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (ownerId != null) map.put("skull-owner-id", ownerId.toString());
        if (ownerName != null) map.put("skull-owner", ownerName);
        return map;
    }

    void read(Map<String, Object> map) {
        if (map.get("skull-owner-id") instanceof String s) ownerId = UUID.fromString(s);
        if (map.get("skull-owner") instanceof String s) ownerName = s;
    }

    @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(ownerId, ((StandinSkullMeta) o).ownerId) && Objects.equals(ownerName, ((StandinSkullMeta) o).ownerName); }
    @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(ownerId); }
}
