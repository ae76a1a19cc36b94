/*
 * Registers a PlaceholderAPI expansion under the identifier "megaessentials" that answers
 * per-player and server-wide placeholders. The answers come from the host plugin's economy, data
 * store, runtime sets, nickname manager and LuckPerms hook. onRequest lowercases the requested key
 * and first matches shop placeholders that carry an item id after a fixed prefix, then resolves
 * fixed keys through a switch. Unknown keys yield null, while known keys whose data is missing
 * yield empty strings. Every answer is computed on demand and nothing is kept between requests.
 */
package com.quavora.megaessentials.hooks;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.economy.EconomyService;
import com.quavora.megaessentials.economy.ShopItem;
import com.quavora.megaessentials.util.TextUtil;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MegaPlaceholders extends PlaceholderExpansion {

    /**
     * The host plugin is queried on every request for economy, data store, runtime state, nickname
     * manager and LuckPerms hook.
     */
    private final MegaEssentialsLite plugin;

    public MegaPlaceholders(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    @Override public @NotNull String getIdentifier() { return "megaessentials"; }
    @Override public @NotNull String getAuthor() { return "ExampleDev"; }
    /**
     * Reports the host plugin's own version, so the expansion version always matches the plugin
     * jar.
     */
    @Override public @NotNull String getVersion() { return plugin.getDescription().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads, which matters
     * because this plugin registers it in code and it is not loaded from the expansion folder.
     */
    @Override public boolean persist() { return true; }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Without a player, every placeholder resolves to "", even server-wide ones such as tps or
        // server_online.
        if (player == null || player.getUniqueId() == null) return "";

        // Lowercasing makes keys case-insensitive and also lowercases the item id handed to
        // findShopItem: %megaessentials_Shop_Buy_Diamond% looks up "diamond".
        String key = params.toLowerCase();
        EconomyService economy = plugin.getEconomy();
        // With no economy service, all placeholders return "", including those that never touch
        // the economy.
        if (economy == null) return "";

        // The longer prefixes are tested before "shop_stock_". Otherwise
        // "shop_stock_compact_diamond" would reach the generic branch and look up an item named
        // "compact_diamond"; the buy and sell groups below keep the same order.
        if (key.startsWith("shop_stock_compact_")) {
            ShopItem item = economy.findShopItem(key.substring("shop_stock_compact_".length()));
            return item == null ? "" : economy.stockSummaryCompact(item);
        }
        if (key.startsWith("shop_stock_short_")) {
            ShopItem item = economy.findShopItem(key.substring("shop_stock_short_".length()));
            return item == null ? "" : economy.stockSummaryCompact(item);
        }
        if (key.startsWith("shop_stock_")) {
            ShopItem item = economy.findShopItem(key.substring("shop_stock_".length()));
            return item == null ? "" : economy.stockSummary(item);
        }

        // The compact and short variants format the effective price in cents with
        // formatCompactCents, and the plain variant further down uses formatCents; an unknown item
        // id yields "".
        if (key.startsWith("shop_buy_compact_")) {
            ShopItem item = economy.findShopItem(key.substring("shop_buy_compact_".length()));
            return item == null ? "" : economy.formatCompactCents(economy.effectiveBuyPriceCents(item));
        }
        if (key.startsWith("shop_buy_short_")) {
            ShopItem item = economy.findShopItem(key.substring("shop_buy_short_".length()));
            return item == null ? "" : economy.formatCompactCents(economy.effectiveBuyPriceCents(item));
        }
        if (key.startsWith("shop_buy_")) {
            ShopItem item = economy.findShopItem(key.substring("shop_buy_".length()));
            return item == null ? "" : economy.formatCents(economy.effectiveBuyPriceCents(item));
        }
        if (key.startsWith("shop_sell_compact_")) {
            ShopItem item = economy.findShopItem(key.substring("shop_sell_compact_".length()));
            return item == null ? "" : economy.formatCompactCents(economy.effectiveSellPriceCents(item));
        }
        if (key.startsWith("shop_sell_short_")) {
            ShopItem item = economy.findShopItem(key.substring("shop_sell_short_".length()));
            return item == null ? "" : economy.formatCompactCents(economy.effectiveSellPriceCents(item));
        }
        if (key.startsWith("shop_sell_")) {
            ShopItem item = economy.findShopItem(key.substring("shop_sell_".length()));
            return item == null ? "" : economy.formatCents(economy.effectiveSellPriceCents(item));
        }

        // Fixed keys. Several cases are aliases that fall through to the same return, for example
        // "homes" and "homes_count".
        switch (key) {
            case "balance":
            case "balance_formatted":
                return economy.getFormattedBalance(player.getUniqueId());

            // All balance variants read the same cent balance and differ only in the
            // EconomyService formatter; balance_cents returns the raw integer, so a balance held
            // as 1234 cents gives "1234".
            case "balance_number":
            case "balance_commas":
                return economy.formatNumberCents(economy.getBalanceCents(player.getUniqueId()));

            case "balance_short":
            case "balance_compact":
                return economy.formatCompactCents(economy.getBalanceCents(player.getUniqueId()));

            case "balance_short_plain":
            case "balance_compact_plain":
                return economy.formatCompactPlain(economy.getBalanceCents(player.getUniqueId()));

            case "balance_raw":
                return economy.formatPlain(economy.getBalanceCents(player.getUniqueId()));

            case "balance_cents":
                return String.valueOf(economy.getBalanceCents(player.getUniqueId()));

            case "discord_linked":
                return economy.isLinked(player.getUniqueId()) ? "yes" : "no";

            case "discord_id":
                return String.valueOf(economy.getDiscordId(player.getUniqueId()));

            case "discord_name":
                return economy.getDiscordName(player.getUniqueId());

            case "homes_count":
            case "homes":
                return String.valueOf(plugin.getDataStore().getHomeNames(player.getUniqueId()).size());

            case "is_afk":
                // Membership in the runtime's in-memory sets, rendered as "true" or "false".
                return String.valueOf(plugin.getRuntime().afkPlayers.contains(player.getUniqueId()));

            case "is_vanished":
                return String.valueOf(plugin.getRuntime().vanished.contains(player.getUniqueId()));

            case "is_frozen":
                return String.valueOf(plugin.getRuntime().frozen.contains(player.getUniqueId()));

            case "is_muted":
                return String.valueOf(plugin.getDataStore().isMuted(player.getUniqueId()));

            case "mute_reason":
                return plugin.getDataStore().isMuted(player.getUniqueId()) ? plugin.getDataStore().getMute(player.getUniqueId()).reason() : "";

            case "mute_expires":
                // The time left is the expiry epoch millis minus the current time, handed to
                // niceTimeLeft; an expiry 90000 ms ahead passes 90000.
                return plugin.getDataStore().isMuted(player.getUniqueId()) ? TextUtil.niceTimeLeft(plugin.getDataStore().getMute(player.getUniqueId()).untilEpochMillis() - System.currentTimeMillis()) : "";

            case "nick":
                // Without a nickname manager the account name is shown; otherwise getDisplayName
                // receives the account name as its fallback argument.
                return plugin.getNickManager() == null ? player.getName() : plugin.getNickManager().getDisplayName(player.getUniqueId(), player.getName());

            case "tps":
                // Takes the first entry of getTPS(); Locale.US forces a dot separator regardless
                // of server locale, so 19.97 renders as "20.0".
                return String.format(Locale.US, "%.1f", Bukkit.getTPS()[0]);

            case "ping":
                // Ping needs an online Player object, so offline players report "0".
                return player.isOnline() ? String.valueOf(player.getPlayer().getPing()) : "0";

            case "server_online":
                return String.valueOf(Bukkit.getOnlinePlayers().size());

            case "server_max":
                return String.valueOf(Bukkit.getMaxPlayers());

            case "rank":
                // The LuckPerms prefix is color-translated and then stripped, leaving only its
                // visible text; without the hook the result is "".
                LuckPermsHook.Meta meta = plugin.getLuckPerms() == null ? null : plugin.getLuckPerms().getMeta(player.getUniqueId());
                return meta == null ? "" : TextUtil.strip(TextUtil.color(meta.prefix()));

            case "shop_sale_active":
                return economy.hasActiveSales() ? "yes" : "no";

            case "shop_sale_name":
            case "shop_sale_primary":
                return economy.primaryActiveSaleName();

            case "shop_sale_names":
                return economy.activeSaleNamesJoined();

            case "shop_sale_count":
                return String.valueOf(economy.activeSaleCount());

            case "shop_total_items":
                // Item and category counts are sizes of the shop collections, formatted whole or
                // compact.
                return economy.formatWhole(economy.shopItems().size());

            case "shop_total_items_short":
            case "shop_total_items_compact":
                return economy.formatCompactNumber(economy.shopItems().size());

            case "shop_total_categories":
                return economy.formatWhole(economy.shopCategories().size());

            case "shop_total_categories_short":
            case "shop_total_categories_compact":
                return economy.formatCompactNumber(economy.shopCategories().size());

            default:
                // Null tells PlaceholderAPI the key is not handled, so the placeholder text is
                // left as written, unlike the "" returned for known keys that lack data.
                return null;
        }
    }
}
