// Stand-in helper: prints an inventory for the console's `inv` line.
package standin.inv;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class Inventories {
    private Inventories() {}

    // one line per non-empty slot: slot N: MATERIAL xA "name"
    public static String print(Inventory inv) {
        StringBuilder sb = new StringBuilder();
        ItemStack[] items = inv.getContents();
        for (int i = 0; i < items.length; i++) {
            ItemStack s = items[i];
            if (s == null || s.isEmpty()) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append("slot ").append(i).append(": ").append(s.getType().name()).append(" x").append(s.getAmount());
            if (s.hasItemMeta() && s.getItemMeta().hasDisplayName()) sb.append(" \"").append(PlainTextComponentSerializer.plainText().serialize(s.getItemMeta().displayName())).append('"');
        }
        return sb.length() == 0 ? "(empty)" : sb.toString();
    }
}
