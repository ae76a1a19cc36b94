// Stand-in: a working InventoryView (raw slots as Bukkit numbers them, cursor, clicks), from this plug-in's calls.
package standin.inv;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandinView implements InventoryView {
    private final Inventory top, bottom;
    private final HumanEntity player;
    private final String title;
    private ItemStack cursor;

    public StandinView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top; this.bottom = bottom; this.player = player; this.title = title;
    }

    // the player's own inventory screen: 2x2 crafting on top
    private boolean crafting() { return top.getType() == InventoryType.CRAFTING; }

    @Override public Inventory getTopInventory() { return top; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public InventoryType getType() { return top.getType(); }
    @Override public void setCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item; }
    @Override public ItemStack getCursor() { return cursor; }
    public int countSlots() { return crafting() ? 46 : top.getSize() + (bottom instanceof PlayerInventory ? 36 : bottom.getSize()); }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < (crafting() ? 5 : top.getSize()) ? top : bottom;
    }

    @Override
    public int convertSlot(int raw) {
        if (crafting()) return raw < 5 ? raw : raw < 9 ? 44 - raw : raw < 36 ? raw : raw < 45 ? raw - 36 : raw == 45 ? 40 : raw;
        if (raw < top.getSize()) return raw;
        int s = raw - top.getSize();
        return bottom instanceof PlayerInventory ? (s < 27 ? s + 9 : s - 27) : s;
    }

    public SlotType getSlotType(int raw) {
        Inventory inv = getInventory(raw);
        if (inv == null) return SlotType.OUTSIDE;
        if (inv == top) {
            InventoryType t = top.getType();
            // Only the crafting, workbench and anvil result slots are told apart; special slots of
            // other types, such as a furnace's fuel and result, come out as CONTAINER here, unlike
            // Bukkit.
            if ((t == InventoryType.CRAFTING || t == InventoryType.WORKBENCH) && raw == 0 || t == InventoryType.ANVIL && raw == 2) return SlotType.RESULT;
            return t == InventoryType.CRAFTING || t == InventoryType.WORKBENCH ? SlotType.CRAFTING : SlotType.CONTAINER;
        }
        if (crafting() && raw >= 5 && raw <= 8) return SlotType.ARMOR;
        return inv instanceof PlayerInventory && convertSlot(raw) < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER;
    }

    @Override public ItemStack getItem(int raw) { Inventory inv = getInventory(raw); return inv == null ? null : inv.getItem(convertSlot(raw)); }
    @Override public void setItem(int raw, ItemStack item) { Inventory inv = getInventory(raw); if (inv != null) inv.setItem(convertSlot(raw), item); }
    @Override public void close() { player.closeInventory(); }
    @Override public Component title() { return Component.text(title); }
    @Override public String getTitle() { return title; }

    // an item thrown out of the window lands in the world (PlayerDropItemEvent); a cancelled drop goes back to the cursor
    private void drop(ItemStack stack) {
        if (!(player instanceof Player p)) return;
        Item item = p.getWorld().dropItemNaturally(p.getLocation(), stack);
        PlayerDropItemEvent e = new PlayerDropItemEvent(p, item);
        Bukkit.getPluginManager().callEvent(e);
        if (!e.isCancelled()) return;
        item.remove();
        setCursor(cursor == null ? stack : cursor.asQuantity(cursor.getAmount() + stack.getAmount()));
    }

    // Stand-in extra: the player clicks a raw slot (-999 = outside); fires InventoryClickEvent and, unless cancelled, moves the items.
    public InventoryClickEvent click(int raw, ClickType click) {
        ItemStack cur = getItem(raw);
        boolean curEmpty = cur == null || cur.isEmpty(), curs = cursor == null;
        int max = curEmpty ? 0 : Math.min(cur.getMaxStackSize(), getInventory(raw).getMaxStackSize());
        // Only plain left and right clicks and shift-clicks are worked out; number keys, double
        // clicks, drop keys and any other click type become UNKNOWN and move nothing, whereas the
        // server handles each of them.
        InventoryAction action = InventoryAction.NOTHING;
        if (getSlotType(raw) == SlotType.OUTSIDE) {
            if (!curs) action = click.isRightClick() ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.DROP_ALL_CURSOR;
        } else if (click.isShiftClick()) {
            if (!curEmpty) action = InventoryAction.MOVE_TO_OTHER_INVENTORY;
        } else if (click == ClickType.LEFT || click == ClickType.RIGHT) {
            boolean right = click == ClickType.RIGHT;
            if (curs) action = curEmpty ? InventoryAction.NOTHING : right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
            else if (curEmpty) action = right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
            else if (!cur.isSimilar(cursor)) action = InventoryAction.SWAP_WITH_CURSOR;
            else if (cur.getAmount() < max) action = right ? InventoryAction.PLACE_ONE : cur.getAmount() + cursor.getAmount() <= max ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
        } else action = InventoryAction.UNKNOWN;
        InventoryClickEvent e = new InventoryClickEvent(this, getSlotType(raw), raw, click, action);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) return e;
        switch (action) {
            case PICKUP_ALL -> { cursor = cur; setItem(raw, null); }
            case PICKUP_HALF -> { int take = (cur.getAmount() + 1) / 2; cursor = cur.asQuantity(take); setItem(raw, cur.asQuantity(cur.getAmount() - take)); }
            case PLACE_ALL -> { setItem(raw, curEmpty ? cursor : cur.asQuantity(cur.getAmount() + cursor.getAmount())); cursor = null; }
            case PLACE_SOME -> { int move = max - cur.getAmount(); setItem(raw, cur.asQuantity(max)); setCursor(cursor.asQuantity(cursor.getAmount() - move)); }
            case PLACE_ONE -> { setItem(raw, curEmpty ? cursor.asQuantity(1) : cur.asQuantity(cur.getAmount() + 1)); setCursor(cursor.asQuantity(cursor.getAmount() - 1)); }
            case SWAP_WITH_CURSOR -> { ItemStack c = cursor; cursor = cur; setItem(raw, c); }
            case DROP_ALL_CURSOR -> { ItemStack d = cursor; cursor = null; drop(d); }
            case DROP_ONE_CURSOR -> { ItemStack d = cursor.asQuantity(1); setCursor(cursor.asQuantity(cursor.getAmount() - 1)); drop(d); }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory target = getInventory(raw) == top ? bottom : top;
                // Shift-clicking in the player's own inventory screen moves nothing here, where
                // the server moves the stack between hotbar, storage and armour slots.
                if (target != getInventory(raw) && !crafting()) setItem(raw, target.addItem(cur.clone()).get(0));
            }
            default -> { }
        }
        return e;
    }
}
