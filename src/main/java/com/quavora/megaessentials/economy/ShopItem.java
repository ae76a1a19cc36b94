package com.quavora.megaessentials.economy;

import java.util.Locale;

import org.bukkit.Material;

/** One shop.yml item: base prices are per bundle of stackAmount items; stock and dailySellLimit count items (0 = unlimited). */
public record ShopItem(String key, String category, Material material, int stackAmount, long buyPriceCents, long sellPriceCents,
                       boolean buyEnabled, boolean sellEnabled, int stock, int dailySellLimit) {

    // "diamond_sword" or "Diamond-Sword" to "Diamond Sword"; null or blank to "None".
    public static String prettyKey(String key) {
        StringBuilder sb = new StringBuilder();
        for (String word : (key == null ? "" : key).trim().toLowerCase(Locale.ROOT).split("[_\\-\\s]+")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.length() == 0 ? "None" : sb.toString();
    }
}
