/*
 * Ties player events to EconomyService. On join it makes sure the account exists before
 * deliverPending runs. For any view whose top inventory has a ShopHolder, it blocks all item
 * movement and turns clicks into navigation, buying or selling. A null holder.category marks the
 * category menu, and any other value marks a page of that category. Every new screen is built by
 * EconomyService and opened a tick later through open.
 */
package com.quavora.megaessentials.economy;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;

/** Creates accounts and hands over queued purchases on join; drives the shop GUIs. */
public final class EconomyListener implements Listener {

    private final MegaEssentialsLite plugin;
    private final EconomyService economy;

    public EconomyListener(MegaEssentialsLite plugin, EconomyService economy) {
        this.plugin = plugin;
        this.economy = economy;
    }

    /**
     * LOWEST runs before join handlers at higher priorities, so they find the account already
     * made.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        economy.ensureAccount(player.getUniqueId(), player.getName());
        economy.deliverPending(player);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof EconomyService.ShopHolder) event.setCancelled(true);
    }

    // Menu: a category icon opens its page. Page: left click buys a bundle, right click sells one; the bottom row pages, goes back and closes.
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof EconomyService.ShopHolder holder)) return;
        // The click is cancelled before any other check, so nothing moves, even in the player's
        // own inventory. Raw slots at or above size belong to that inventory, and negative ones
        // lie outside the window; both return after the cancel.
        event.setCancelled(true);
        int slot = event.getRawSlot(), size = top.getSize();
        if (!(event.getWhoClicked() instanceof Player player) || slot < 0 || slot >= size) return;
        // Bottom-row slots are counted back from size. For a 54-slot page, size - 9 = 45 is
        // previous, size - 6 = 48 is back, size - 5 = 49 is close and size - 1 = 53 is next. Close
        // is checked first, so it works on the menu too.
        if (slot == size - 5) {
            Bukkit.getScheduler().runTask(plugin, player::closeInventory);
            return;
        }
        if (holder.category == null) {
            String category = holder.categories.get(slot);
            if (category != null) open(player, () -> economy.createCategoryInventory(category, 1));
            return;
        }
        ShopItem item = holder.items.get(slot);
        // Item slots are checked before the navigation slots, so an item mapped to a bottom-row
        // slot is traded rather than used to navigate. Only a successful trade rebuilds and
        // reopens the page.
        if (item != null) {
            EconomyService.PurchaseResult result = event.isRightClick()
                    ? economy.sell(player, item, 1, player.getName())
                    : economy.buy(player.getUniqueId(), player.getName(), item, 1, player.getName(), true);
            player.sendMessage(TextUtil.color((result.success() ? "&a" : "&c") + result.message()));
            if (result.success()) open(player, () -> economy.createCategoryInventory(holder.category, holder.page));
        } else if (slot == size - 9 && holder.page > 1) {
            open(player, () -> economy.createCategoryInventory(holder.category, holder.page - 1));
        } else if (slot == size - 1 && holder.page < holder.pages) {
            open(player, () -> economy.createCategoryInventory(holder.category, holder.page + 1));
        } else if (slot == size - 6) {
            open(player, economy::createShopInventory);
        }
    }

    // Opening another inventory inside a click handler is not safe; do it on the next tick.
    private void open(Player player, Supplier<Inventory> gui) {
        // gui.get() runs inside the task, so the new inventory is also built on the later tick.
        Bukkit.getScheduler().runTask(plugin, () -> player.openInventory(gui.get()));
    }
}
