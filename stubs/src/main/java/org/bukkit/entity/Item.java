// Stand-in of the Paper API (org.bukkit.entity.Item), written from this plug-in's calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}
