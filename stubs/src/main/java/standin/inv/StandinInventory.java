// Stand-in: a working Inventory (slots, holder, title, viewers), from this plug-in's calls.
package standin.inv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinInventory implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    protected final ItemStack[] items;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandinInventory(InventoryHolder holder, int size, String title) { this(holder, InventoryType.CHEST, size, title); }

    public StandinInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        // Only chest sizes are checked, and a size of 0 passes, while Bukkit's createInventory
        // rejects any chest size that is not a multiple of 9 from 9 to 54.
        if (size > 0 && type == InventoryType.CHEST && (size % 9 != 0 || size > 54)) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size < 0 ? type.getDefaultSize() : size];
        this.title = title != null ? title : type.getDefaultTitle();
    }

    public String getTitle() { return title; }
    // slots that addItem / first / contains search (a player's storage is 0-35)
    protected int storageSize() { return items.length; }

    private static boolean empty(ItemStack s) { return s == null || s.isEmpty(); }
    private int max(ItemStack s) { return Math.min(s.getMaxStackSize(), 64); }

    @Override public int getSize() { return items.length; }
    @Override public int getMaxStackSize() { return 64; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = empty(item) ? null : item.clone(); }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            while (!empty(item)) {
                int partial = firstPartial(item);
                if (partial >= 0) {
                    ItemStack p = items[partial];
                    int move = Math.min(item.getAmount(), max(p) - p.getAmount());
                    p.setAmount(p.getAmount() + move);
                    item.setAmount(item.getAmount() - move);
                    continue;
                }
                int free = firstEmpty();
                if (free < 0) { leftover.put(i, item); break; }
                int move = Math.min(item.getAmount(), max(item));
                items[free] = item.asQuantity(move);
                item.setAmount(item.getAmount() - move);
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) if (items[i] != null && items[i].getAmount() < max(items[i]) && items[i].isSimilar(item)) return i;
        return -1;
    }

    @Override public ItemStack[] getContents() { return items.clone(); }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override public boolean contains(Material material) { return first(material) >= 0; }

    @Override
    public boolean contains(Material material, int amount) {
        int n = 0;
        for (int i = 0; i < storageSize(); i++) if (items[i] != null && items[i].getType() == material) n += items[i].getAmount();
        return n >= amount;
    }

    public int first(Material material) {
        for (int i = 0; i < storageSize(); i++) if (items[i] != null && items[i].getType() == material) return i;
        return -1;
    }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (items[i] == null) return i;
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (s != null) return false;
        return true;
    }

    @Override public void clear(int index) { items[index] = null; }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public List<HumanEntity> getViewers() { return viewers; }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public ListIterator<ItemStack> iterator() { return Arrays.asList(items).listIterator(); }
}
