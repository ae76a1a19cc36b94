/*
 * Cancels what creative-mode players can do when restricted-creative.enabled is true, unless a
 * player holds either exempt permission or has a UUID in the exempt list. Every handler runs at
 * HIGHEST priority, even on already-cancelled events, and checks in the same order: enabled, then
 * isRestricted, then isExempt, then that action's allow flag or the blocked-item list. Each
 * cancellation sends the configured message through deny. The config is read afresh on every
 * event, so edits apply to later events without re-registering. Only the blocked-material set is
 * cached, and it is rebuilt whenever the joined list changes.
 */
package com.quavora.megaessentials.listeners;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;

public final class RestrictedCreativeListener implements Listener {

    private final MegaEssentialsLite plugin;

    /**
     * blockedKey and blockedMaterials form a pair: the key records the joined, upper-cased
     * blocked-items list from which the current set was built.
     */
    private final AtomicReference<String> blockedKey = new AtomicReference<>("");
    /**
     * Volatile so that a set rebuilt on one event is visible when another event runs; each
     * published set is wrapped as unmodifiable.
     */
    private volatile Set<Material> blockedMaterials = Collections.emptySet();

    public RestrictedCreativeListener(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    // -------------------------
    // Config helpers
    // -------------------------

    private boolean enabled() {
        return plugin.getConfig().getBoolean("restricted-creative.enabled", false);
    }

    private boolean blockCreativeMenu() {
        return plugin.getConfig().getBoolean("restricted-creative.block-creative-menu", false);
    }

    /**
     * Only creative mode counts, so survival and adventure players pass every handler untouched,
     * even with the feature enabled.
     */
    private boolean isRestricted(Player p) {
        if (p == null) return false;
        if (!enabled()) return false;
        return p.getGameMode() == GameMode.CREATIVE;
    }

    /**
     * UUID entries are trimmed and compared case-insensitively with the player's UUID string, so a
     * padded or upper-case entry still matches. A null player counts as exempt, which makes
     * callers return early.
     */
    private boolean isExempt(Player p) {
        if (p == null) return true; // no player, nothing to restrict
        if (p.hasPermission("megaessentials.rcreative.exempt")) return true;
        if (p.hasPermission("megaessentials.restrictedcreative.exempt")) return true;

        List<String> uuids = plugin.getConfig().getStringList("restricted-creative.exempt-uuids");
        for (String s : uuids) {
            if (s != null && s.trim().equalsIgnoreCase(p.getUniqueId().toString())) return true;
        }
        return false;
    }

    /**
     * The message can carry & colour codes, which TextUtil.color translates; the built-in default
     * is used when the key is absent.
     */
    private void deny(Player p) {
        if (p == null) return;

        String msg = plugin.getConfig().getString(
                "restricted-creative.message",
                "&cYou can't do that in restricted creative."
        );
        p.sendMessage(TextUtil.color(msg));
    }

    /**
     * Reads restricted-creative.allow.<key>; for example, allow("place", false) reads
     * restricted-creative.allow.place and denies placing unless it is set true. Defaults differ:
     * inventory, interact and swap-hands default to allowed, while the rest default to denied.
     */
    private boolean allow(String key, boolean def) {
        return plugin.getConfig().getBoolean("restricted-creative.allow." + key, def);
    }

    /**
     * Reads the same path that allow("acquire-items", false) would read.
     */
    private boolean allowAcquireItems() {
        // If false, players cannot grab/acquire items in creative menu.
        return plugin.getConfig().getBoolean("restricted-creative.allow.acquire-items", false);
    }

    // -------------------------
    // Blocked creative items
    // -------------------------

    private Set<Material> blockedCreativeItems() {
        // When the list is switched off, this returns an empty set without touching the cache, so
        // re-enabling it reuses the old set if the list is unchanged.
        if (!plugin.getConfig().getBoolean("restricted-creative.blocked-items-enabled", true)) {
            return Collections.emptySet();
        }

        List<String> list = plugin.getConfig().getStringList("restricted-creative.blocked-items");
        // For example, ["tnt", " Bedrock"] becomes "TNT| BEDROCK". A case-only edit yields the
        // same key and skips a rebuild, while reordering the entries yields a new key and a
        // rebuild that gives the same set.
        String key = String.join("|", list).toUpperCase(Locale.ROOT);

        // Rebuild the cached set only when the configured list changes
        String prev = blockedKey.get();
        if (!key.equals(prev)) {
            blockedKey.set(key);

            Set<Material> out = new HashSet<>();
            for (String s : list) {
                if (s == null) continue;
                try {
                    // Tries current material names first, then legacy names through the second
                    // argument. Unknown names are dropped silently, and catching Throwable stops
                    // one bad entry from aborting the rest of the list.
                    Material m = Material.matchMaterial(s.trim());
                    if (m == null) m = Material.matchMaterial(s.trim(), true);
                    if (m != null) out.add(m);
                } catch (Throwable ignored) {}
            }

            blockedMaterials = Collections.unmodifiableSet(out);
        }

        return blockedMaterials;
    }

    /**
     * Empty slots (null or AIR) are never blocked, so clicks on nothing never trigger a denial.
     */
    private boolean isBlockedItem(ItemStack it) {
        if (it == null) return false;
        Material m = it.getType();
        if (m == null || m == Material.AIR) return false;
        return blockedCreativeItems().contains(m);
    }

    private boolean isBlockedMaterial(Material m) {
        if (m == null || m == Material.AIR) return false;
        return blockedCreativeItems().contains(m);
    }

    // -------------------------
    // Creative menu / acquisition
    // -------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onCreativeMenu(InventoryCreativeEvent e) {
        // Checks run in this order: block the whole menu, then block any non-empty cursor or slot
        // when acquisition is off, then block listed items. The first match cancels and returns.
        if (!enabled()) return;

        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!isRestricted(p) || isExempt(p)) return;

        // If configured "block-creative-menu" true, do not allow them to interact with the creative inventory at all.
        if (blockCreativeMenu()) {
            e.setCancelled(true);
            deny(p);
            return;
        }

        // If not allowing acquisition, block taking/placing items into the creative inventory
        if (!allowAcquireItems()) {
            ItemStack cursor = e.getCursor();
            ItemStack current = e.getCurrentItem();

            // Either side being non-empty is enough; an event where both the cursor and the slot
            // are empty passes through.
            if ((cursor != null && cursor.getType() != Material.AIR) ||
                    (current != null && current.getType() != Material.AIR)) {
                e.setCancelled(true);
                deny(p);
                return;
            }
        }

        // Block specific creative items even if acquire-items is enabled
        ItemStack cursor = e.getCursor();
        ItemStack current = e.getCurrentItem();
        if (isBlockedItem(cursor) || isBlockedItem(current)) {
            e.setCancelled(true);
            deny(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInvClick(InventoryClickEvent e) {
        if (!enabled()) return;

        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!isRestricted(p) || isExempt(p)) return;

        // General inventory controls
        if (!allow("inventory", true)) {
            e.setCancelled(true);
            deny(p);
            return;
        }

        // If creative menu GUI is open, and we are blocking menu, cancel anything within it
        if (blockCreativeMenu() && e.getInventory() != null && e.getInventory().getType() == InventoryType.CREATIVE) {
            e.setCancelled(true);
            deny(p);
            return;
        }

        // Prevent acquiring items by clicking items in creative GUI
        if (!allowAcquireItems()) {
            try {
                // Only a top inventory of type CREATIVE counts as the creative GUI; other open
                // containers skip this block.
                if (e.getView() != null && e.getView().getTopInventory() != null
                        && e.getView().getTopInventory().getType() == InventoryType.CREATIVE) {

                    int topSize = e.getView().getTopInventory().getSize();
                    // Raw slots 0 to topSize-1 belong to the top inventory. With a top size of 9,
                    // raw slot 9 is the first bottom slot and is not cancelled here.
                    if (e.getRawSlot() >= 0 && e.getRawSlot() < topSize) {
                        ItemStack clicked = e.getCurrentItem();
                        if (clicked != null && clicked.getType() != Material.AIR) {
                            e.setCancelled(true);
                            deny(p);
                            return;
                        }
                    }

                    // Block clone-stack actions from the creative menu
                    if (e.getAction() == InventoryAction.CLONE_STACK) {
                        e.setCancelled(true);
                        deny(p);
                        return;
                    }
                }
            } catch (Throwable ignored) {
                // Errors from the inventory view are ignored.
            }
        }

        // Block specific creative items in the creative menu itself
        if (e.getInventory() != null && e.getInventory().getType() == InventoryType.CREATIVE) {
            ItemStack cur = e.getCursor();
            ItemStack it = e.getCurrentItem();
            if (isBlockedItem(cur) || isBlockedItem(it)) {
                e.setCancelled(true);
                deny(p);
            }
        }
    }

    // -------------------------
    // World / entity interactions
    // -------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlace(BlockPlaceEvent e) {
        if (!enabled()) return;

        Player p = e.getPlayer();
        if (p == null) return;
        if (!isRestricted(p) || isExempt(p)) return;

        // Block specific items from being placed
        if (isBlockedMaterial(e.getBlockPlaced().getType())) {
            e.setCancelled(true);
            deny(p);
            return;
        }

        // Placing defaults to denied.
        if (!allow("place", false)) {
            e.setCancelled(true);
            deny(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBreak(BlockBreakEvent e) {
        if (!enabled()) return;

        Player p = e.getPlayer();
        if (p == null) return;
        if (!isRestricted(p) || isExempt(p)) return;

        // Breaking defaults to denied.
        if (!allow("break", false)) {
            e.setCancelled(true);
            deny(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent e) {
        if (!enabled()) return;

        Player p = e.getPlayer();
        if (!isRestricted(p) || isExempt(p)) return;

        // If they are holding a blocked item, block interactions with it
        if (e.getItem() != null && isBlockedMaterial(e.getItem().getType())) {
            e.setCancelled(true);
            deny(p);
            return;
        }

        // When allow.interact is false, all interactions are cancelled before the bucket check is
        // reached.
        if (!allow("interact", true)) {
            e.setCancelled(true);
            deny(p);
            return;
        }

        // Bucket use is denied unless explicitly allowed
        if (!allow("use-buckets", false)) {
            ItemStack it = e.getItem();
            if (it != null) {
                Material m = it.getType();
                // Matching is by substring on the material name, so any type whose name contains
                // "bucket" counts, for example WATER_BUCKET, MILK_BUCKET and the empty BUCKET.
                String n = m.name().toLowerCase(Locale.ROOT);
                if (n.contains("bucket")) {
                    e.setCancelled(true);
                    deny(p);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDrop(PlayerDropItemEvent e) {
        if (!enabled()) return;

        Player p = e.getPlayer();
        if (!isRestricted(p) || isExempt(p)) return;

        // Dropping defaults to denied.
        if (!allow("drop", false)) {
            e.setCancelled(true);
            deny(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPickup(EntityPickupItemEvent e) {
        if (!enabled()) return;

        if (!(e.getEntity() instanceof Player p)) return;
        if (!isRestricted(p) || isExempt(p)) return;

        // Picking up items defaults to denied.
        if (!allow("pickup", false)) {
            e.setCancelled(true);
            deny(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onSwap(PlayerSwapHandItemsEvent e) {
        if (!enabled()) return;

        Player p = e.getPlayer();
        if (!isRestricted(p) || isExempt(p)) return;

        // Swapping hands defaults to allowed.
        if (!allow("swap-hands", true)) {
            e.setCancelled(true);
            deny(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDamage(EntityDamageByEntityEvent e) {
        if (!enabled()) return;

        // Only events whose direct damager is the player are checked; when the damager is a
        // projectile entity, this check returns here.
        if (!(e.getDamager() instanceof Player p)) return;
        if (!isRestricted(p) || isExempt(p)) return;

        // Damaging entities defaults to denied.
        if (!allow("damage-entities", false)) {
            e.setCancelled(true);
            deny(p);
        }
    }
}
