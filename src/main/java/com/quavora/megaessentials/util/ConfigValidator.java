/*
 * Checks the main config, the shop config and the loaded shop items for values that are blank,
 * placeholders, out of range or in conflict, and logs one warning for each problem found. It never
 * changes a value or stops the plugin. Every key is read with a default, so a missing key is
 * judged as if it held that default.
 */
package com.quavora.megaessentials.util;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.economy.ShopItem;

import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigValidator {

    private ConfigValidator() {}

    public static void validate(MegaEssentialsLite plugin) {
        if (plugin == null) return;

        FileConfiguration config = plugin.getConfig();

        // The currency symbol is checked only while the economy is enabled, and the economy counts
        // as enabled when the key is absent.
        if (config.getBoolean("economy.enabled", true)) {
            String symbol = config.getString("economy.currency.symbol", "");
            if (symbol.isBlank()) {
                plugin.getLogger().warning("[WARN] Economy is enabled but economy.currency.symbol is blank.");
            }
        }

        String discordToken = config.getString("discord.bot-token", "");
        // The token is flagged only when Discord is enabled, and then only if it is blank or still
        // contains the YOUR_TOKEN marker.
        if (config.getBoolean("discord.enabled", false) && (discordToken.isBlank() || discordToken.contains("YOUR_TOKEN"))) {
            plugin.getLogger().warning("[WARN] Discord is enabled but discord.bot-token is blank or still a placeholder.");
        }

        String bypass = config.getString("maintenance.bypass-permission", "megaessentials.maintenance.bypass");
        // Only the exact root wildcard, or the plugin-wide wildcard in any case, is flagged;
        // narrower wildcard nodes pass.
        if ("*".equals(bypass) || "megaessentials.*".equalsIgnoreCase(bypass)) {
            plugin.getLogger().warning("[WARN] maintenance.bypass-permission is too broad and would bypass maintenance for almost everyone.");
        }

        if (config.getInt("homes.max-homes-per-player", 3) <= 0) {
            plugin.getLogger().warning("[WARN] homes.max-homes-per-player is <= 0.");
        }

        if (config.getInt("teleport.warmup-seconds", 0) < 0) {
            plugin.getLogger().warning("[WARN] teleport.warmup-seconds is negative.");
        }

        // This check applies only when kicking is on with a positive value, because a timeout of
        // zero or less then conflicts with it.
        if (config.getInt("afk.kick-after-seconds", 0) > 0 && config.getInt("afk.timeout-seconds", 300) <= 0) {
            plugin.getLogger().warning("[WARN] afk.kick-after-seconds is set but afk.timeout-seconds is <= 0.");
        }

        if (config.getInt("broadcasts.interval-seconds", 600) < 60) {
            plugin.getLogger().warning("[WARN] broadcasts.interval-seconds is below 60 and may spam players.");
        }

        // The pricing keys come from the separate shop config; equal multipliers also warn, for
        // example 1.0 and 1.0.
        double min = plugin.getShopConfig().getDouble("shop.dynamic-pricing.min-price-multiplier", 0.90D);
        double max = plugin.getShopConfig().getDouble("shop.dynamic-pricing.max-price-multiplier", 1.18D);
        if (min >= max) {
            plugin.getLogger().warning("[WARN] shop.dynamic-pricing.min-price-multiplier is >= max-price-multiplier.");
        }

        if (plugin.getShopConfig().getDouble("shop.dynamic-pricing.buy-pressure", 0.18D) < 0.0D
                || plugin.getShopConfig().getDouble("shop.dynamic-pricing.sell-pressure", 0.10D) < 0.0D) {
            plugin.getLogger().warning("[WARN] shop.dynamic-pricing pressure values should not be negative.");
        }

        String stockCycle = plugin.getShopConfig().getString("shop.stock.cycle", "weekly");
        if (!"weekly".equalsIgnoreCase(stockCycle) && !"daily".equalsIgnoreCase(stockCycle)) {
            plugin.getLogger().warning("[WARN] shop.stock.cycle should be either weekly or daily.");
        }

        // Reading the shop items is wrapped so that any failure, an Error included, skips this
        // check instead of breaking validation.
        try {
            if (plugin.getEconomy() != null) {
                for (ShopItem item : plugin.getEconomy().shopItems()) {
                    // Items with a buy price of 0 or less are skipped; otherwise a sell price at
                    // or above the buy price warns, for example buy 500 cents and sell 500 cents.
                    if (item.buyPriceCents() > 0 && item.sellPriceCents() >= item.buyPriceCents()) {
                        plugin.getLogger().warning("[WARN] Shop item '" + item.key() + "' has sell price >= buy price.");
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
