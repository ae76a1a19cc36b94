// Stand-in of Bukkit's InventoryCreativeEvent (shares InventoryClickEvent's handlers), from this plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryCreativeEvent extends InventoryClickEvent {
    private ItemStack item;

    public InventoryCreativeEvent(InventoryView what, InventoryType.SlotType type, int slot, ItemStack newItem) {
        super(what, type, slot, ClickType.CREATIVE, InventoryAction.PLACE_ALL);
        this.item = newItem;
    }

    @Override public ItemStack getCursor() { return item; }
    @Override public void setCursor(ItemStack item) { this.item = item; }
}
