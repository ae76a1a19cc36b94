// Stand-in of Bukkit's InventoryHolder, from this plug-in's calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
