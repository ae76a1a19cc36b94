// Stand-in of Bukkit's PlayerInventory, from this plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    ItemStack[] getArmorContents();
    ItemStack getHelmet();
    void setArmorContents(ItemStack[] items);
    void setHelmet(ItemStack helmet);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    @Override HumanEntity getHolder();
}
