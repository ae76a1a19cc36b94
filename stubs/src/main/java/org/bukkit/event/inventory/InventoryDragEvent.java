// Stand-in of Bukkit's InventoryDragEvent, from this plug-in's calls.
package org.bukkit.event.inventory;

import java.util.Map;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private final DragType type;
    private final Map<Integer, ItemStack> addedItems;
    private ItemStack newCursor;

    /**
     * oldCursor is dropped here, unlike Bukkit, which keeps it for getOldCursor.
     */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.type = right ? DragType.SINGLE : DragType.EVEN; this.newCursor = newCursor; this.addedItems = slots;
    }

    public ItemStack getCursor() { return newCursor; }
    public void setCursor(ItemStack newCursor) { this.newCursor = newCursor; }
    public DragType getType() { return type; }
}
