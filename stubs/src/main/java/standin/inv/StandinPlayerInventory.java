// Stand-in: a working PlayerInventory (0-8 hotbar, 9-35 storage, 36-39 boots..helmet, 40 offhand), from this plug-in's calls.
package standin.inv;

import java.util.Arrays;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandinPlayerInventory extends StandinInventory implements PlayerInventory {
    /**
     * Paper follows the player's current hotbar selection, while the main hand here always stays
     * at slot 0.
     */
    private final int held = 0; // the selected hotbar slot (no console line changes it)

    public StandinPlayerInventory(HumanEntity holder) { super(holder, InventoryType.PLAYER, 41, "Player"); }

    @Override protected int storageSize() { return 36; }
    @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }

    private ItemStack orAir(int slot) { ItemStack s = getItem(slot); return s != null ? s : ItemStack.empty(); }

    @Override public ItemStack[] getArmorContents() { return Arrays.copyOfRange(items, 36, 40); }
    @Override public ItemStack getHelmet() { return getItem(39); }
    /**
     * Elements past the fourth are dropped here, while Paper rejects arrays longer than four.
     */
    @Override public void setArmorContents(ItemStack[] slots) { for (int i = 0; i < 4; i++) setItem(36 + i, slots != null && i < slots.length ? slots[i] : null); }
    @Override public void setHelmet(ItemStack helmet) { setItem(39, helmet); }
    @Override public ItemStack getItemInMainHand() { return orAir(held); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(40); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }

}
