// Stand-in of Bukkit's InventoryClickEvent, from this plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private final ClickType click;
    private final InventoryAction action;
    private final InventoryType.SlotType slotType;
    private final int whichSlot, rawSlot, hotbarKey;
    private ItemStack current;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action) { this(view, type, slot, click, action, -1); }
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action, int key) {
        super(view);
        this.slotType = type; this.rawSlot = slot; this.whichSlot = view.convertSlot(slot); this.click = click; this.action = action; this.hotbarKey = key;
    }

    public ItemStack getCursor() { return getView().getCursor(); }
    @Deprecated public void setCursor(ItemStack stack) { getView().setCursor(stack); }
    public ItemStack getCurrentItem() { return slotType == InventoryType.SlotType.OUTSIDE ? current : getView().getItem(rawSlot); }
    public void setCurrentItem(ItemStack stack) { if (slotType == InventoryType.SlotType.OUTSIDE) current = stack; else getView().setItem(rawSlot, stack); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public int getRawSlot() { return rawSlot; }
    public InventoryAction getAction() { return action; }
}
