/*
 * Builds item stacks for GUIs: a black glass pane used as filler, close and back buttons, and
 * general items whose &-coded name and lore become Adventure components. Each builder sets the
 * meta only when the stack returns one.
 */
package com.quavora.megaessentials.util;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item construction helpers for GUI use.
 * Uses the Adventure Component API for names and lore.
 */
public final class ItemUtil {

    private ItemUtil() {}

    public static ItemStack glass() {
        ItemStack it = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // A single-space name makes the filler pane show a blank tooltip title.
            meta.displayName(Component.text(" "));
            it.setItemMeta(meta);
        }
        return it;
    }

    public static ItemStack closeButton() {
        return item(Material.BARRIER, "&cClose", List.of("&7Click to close"));
    }

    public static ItemStack backButton() {
        return item(Material.ARROW, "&7Back", List.of("&7Click to go back"));
    }

    public static ItemStack simpleItem(Material mat, String nameColored, List<String> loreColored) {
        return item(mat, nameColored, loreColored);
    }

    public static ItemStack toggleItem(Material mat, String nameColored, List<String> loreColored, boolean enabled) {
        // The enabled flag does not change the item; no glint is applied.
        return item(mat, nameColored, loreColored);
    }

    /**
     * Each string is first translated by TextUtil.color and then turned into a component; a null
     * or empty lore list leaves the item with no lore.
     */
    public static ItemStack item(Material mat, String nameColored, List<String> loreColored) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        // getItemMeta can return null, for example for AIR, and then the plain stack is returned.
        if (meta != null) {
            meta.displayName(TextUtil.componentFromColored(TextUtil.color(nameColored)));
            if (loreColored != null && !loreColored.isEmpty()) {
                List<Component> lore = new ArrayList<>(loreColored.size());
                for (String l : loreColored) lore.add(TextUtil.componentFromColored(TextUtil.color(l)));
                meta.lore(lore);
            }
            it.setItemMeta(meta);
        }
        return it;
    }

}
