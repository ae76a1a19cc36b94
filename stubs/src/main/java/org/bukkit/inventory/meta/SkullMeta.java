// Stand-in of Bukkit's SkullMeta, from this plug-in's calls.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    @Deprecated String getOwner();
    boolean setOwningPlayer(OfflinePlayer owner);
    @Override SkullMeta clone();
}
