// Stand-in of Paper's ItemMeta, from this plug-in's calls.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, ConfigurationSerializable, PersistentDataHolder {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component displayName);
    @Deprecated String getDisplayName();
    @Deprecated void setDisplayName(String name);
    boolean hasLore();
    List<Component> lore();
    void lore(List<? extends Component> lore);
    @Deprecated List<String> getLore();
    @Deprecated void setLore(List<String> lore);
    ItemMeta clone();
}
