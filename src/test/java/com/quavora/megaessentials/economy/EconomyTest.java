/*
 * Tests the economy through commands, console lines and a few direct calls. It covers balances,
 * payments, admin changes, and shop buying and selling with stock, daily limits and dynamic
 * prices. It also covers sales, the shop GUI and delivery to offline players. start writes only
 * shop.yml before booting. run joins each line's output with newlines, and has asserts that every
 * part occurs and prints the full output on a miss. Replies show dollars with two decimals, while
 * getBalanceCents and parseAmountToCents use whole cents.
 */
package com.quavora.megaessentials.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavora.megaessentials.MegaEssentialsLite;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/** Issue 4: the economy commands, the shop GUI and the rules under them, through the plug-in on the stand-in server. */
class EconomyTest {

    // Fixed prices: no dynamic pricing and the bundled sale over. Tests append top-level keys.
    static final String FIXED = "shop:\n  dynamic-pricing:\n    buy-pressure: 0\n    sell-pressure: 0\n"
            + "  sales:\n    winter_sale:\n      end: \"2000-01-01 00:00\"\n";

    @TempDir File dir;
    Main server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    void start(String shopYml) throws Exception {
        File data = new File(dir, "plugins/MegaEssentialsLite");
        data.mkdirs();
        // shop.yml goes into the plug-in's data folder before boot, so the shop reads it at start.
        Files.writeString(new File(data, "shop.yml").toPath(), shopYml);
        server = Main.start(dir);
    }

    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line)).append('\n');
        return out.toString();
    }

    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), "missing '" + part + "' in:\n" + out);
    }

    MegaEssentialsLite plugin() {
        return (MegaEssentialsLite) server.plugin();
    }

    @Test
    void payMovesMoneyBetweenPlayers() throws Exception {
        start(FIXED);
        run("join Alice", "join Bob");
        // Alice starts at $100.00 here; 100 minus 25.50 leaves 74.50, so paying 80 fails, and Bob
        // ends at 125.50.
        has(run("as Alice /balance"), "Balance: $100.00");
        has(run("as Alice /pay Bob 25.50"), "[to Alice] Sent $25.50 to Bob.", "[to Bob] You received $25.50 from Alice.");
        has(run("as Alice /pay Bob 80"), "You don't have enough money.");
        has(run("as Bob /balance"), "Balance: $125.50");
    }

    @Test
    void ecoGivesTakesAndSetsButNeverBelowZero() throws Exception {
        start(FIXED);
        run("join Alice");
        has(run("/eco give Alice 50"), "Alice's balance to $150.00");
        // Taking 500 from 150 is refused and leaves 150 rather than clamping to 0; taking 50.25
        // then gives 99.75.
        has(run("/eco take Alice 500"), "Alice's balance to $150.00");
        has(run("/eco take Alice 50.25"), "Alice's balance to $99.75");
        has(run("/eco set Alice 0"), "Alice's balance to $0.00");
    }

    @Test
    void shopBuyAndSellKeepStockAndFundsAcrossARestart() throws Exception {
        start(FIXED + "items:\n  diamond:\n    stock: 3\n");
        run("join Alice", "/eco set Alice 600");
        // Stock is 3, so 4 is refused; 2 cost $500.00, which is $250.00 each and leaves 600 minus
        // 500, 100, too little for a third.
        has(run("as Alice /shop buy diamond 4"), "Only 3 Diamond left in this week's stock.");
        has(run("as Alice /shop buy diamond 2"), "Bought 2x Diamond for $500.00.");
        has(run("inv Alice"), "DIAMOND x2");
        has(run("as Alice /shop buy diamond"), "You need $250.00 but have $100.00.");
        // Selling one diamond pays $100.00, bringing the balance to 200, yet the week's stock
        // still reads 1 of 3 after the restart.
        has(run("as Alice /shop sell diamond"), "Sold 1x Diamond for $100.00.");
        has(run("as Alice /shop sell diamond 5"), "You need 5x Diamond to sell (you have 1).");
        // 2^26 bundles of 64 must not wrap round to 0 items and pay out.
        has(run("as Alice /shop sell cobblestone 67108864"), "You need 4294967296x Cobblestone to sell (you have 0).");
        // Stopping and starting on the same folder checks that the balance, the stock and the
        // history of both trades were saved.
        server.stop();
        server = Main.start(dir);
        run("join Alice");
        has(run("as Alice /balance"), "Balance: $200.00");
        has(run("/shop price diamond"), "1/3 left this week");
        has(run("as Alice /ecohist"), "+$100.00 | Shop sell 1x Diamond | by Alice", "$500.00 | Shop buy 2x Diamond");
    }

    @Test
    void sellAllAsksToConfirmAndStopsAtTheDailyLimit() throws Exception {
        start(FIXED + "items:\n  cobblestone:\n    daily-sell-limit: 64\n");
        run("join Alice", "give Alice COBBLESTONE 150", "give Alice DIAMOND 1");
        // With 150 cobblestone and a daily limit of 64, the sale is 64 cobblestone for $4.00 plus
        // one diamond for $100.00, so 65 items for $104.00. The other 86 cobblestone are capped
        // and stay as stacks of 64 and 22, and the balance becomes 204.
        has(run("as Alice /sell all"), "Sell-all preview: 65 items for $104.00", "/sell confirm");
        has(run("as Alice /sell confirm"), "Sold: 65 items", "Revenue: $104.00", "Capped items: 86 items at their daily limit");
        has(run("as Alice /balance"), "Balance: $204.00");
        String inv = run("inv Alice");
        has(inv, "COBBLESTONE x22");
        assertFalse(inv.contains("DIAMOND"), inv);
    }

    @Test
    void baltopRanksTheRichestFirst() throws Exception {
        start(FIXED);
        run("join Alice", "join Bob", "/eco give Bob 5");
        String out = run("as Alice /baltop");
        // Bob at 105 outranks Alice at 100.
        has(out, "#1 Bob — $105.00", "#2 Alice — $100.00");
    }

    @Test
    void dynamicPricesShowInHistoryAndTheDashboard() throws Exception {
        // Without FIXED, dynamic pricing uses its own settings, while the bundled sale is still
        // ended.
        start("shop:\n  sales:\n    winter_sale:\n      end: \"2000-01-01 00:00\"\n");
        run("join Alice", "/eco set Alice 1000", "give Alice DIAMOND 2");
        // Two bundles are 128 cobblestone for $32.00, which is $16.00 per 64.
        has(run("as Alice /shop buy cobblestone 2"), "Bought 128x Cobblestone for $32.00.");
        // 128 items bought today push the multiplier past its 1.18 cap.
        has(run("/shop price cobblestone"), "Buy: $18.88", "▲ +18% (high demand)");
        // The same +18% shows in the item's history; the $18.88 above is the $16.00 bundle price
        // times 1.18.
        has(run("/shophistory cobblestone"), "▲ +18%");
        has(run("as Alice /shop sell diamond 2"), "Sold 2x Diamond for $200.00.");
        // The dashboard counts the one diamond sale of $200.00 as today's only sell.
        has(run("/ecoadmin"), "Dynamic pricing: Enabled", "Sells today: 1 transactions ($200.00 paid out)", "Top item today: Diamond ×2");
        has(run("/ecoadmin top-sellers"), "#1 Alice — $200.00 (2 items)");
    }

    @Test
    void shopsetChangesPricesAvailabilityAndStock() throws Exception {
        start(FIXED);
        run("join Alice");
        has(run("/shopset price diamond buy 300"), "Updated buy price for Diamond to $300.00.");
        has(run("/shopset stock diamond add 5"), "Adjusted the current week's shared stock for Diamond by 5.");
        // Adding 5 gives 69/69, so the week's stock was 64 before.
        has(run("/shop price diamond"), "Buy: $300.00", "69/69 left this week");
        has(run("/shopset disable diamond"), "Shop item Diamond disabled.");
        has(run("as Alice /shop buy diamond"), "Diamond is not for sale.");
        has(run("/shopset stock nothing reset"), "Unknown shop item.");
        // The new price is in the loaded shop config, and the disable has been written to
        // shop.yml.
        assertEquals(300.0, plugin().getShopConfig().getDouble("items.diamond.buy", 0));
        assertTrue(Files.readString(new File(dir, "plugins/MegaEssentialsLite/shop.yml").toPath()).contains("enabled: false"));
    }

    @Test
    void guiClicksOpenACategoryAndBuyOrSellABundle() throws Exception {
        start(FIXED);
        // The first click on slot 0 opens a category, and one tick passes before slot 0 is clicked
        // again; left buys a 64-stack and right sells one, so 100 minus 16 plus 4 leaves 88.
        run("join Alice", "as Alice /shop", "click Alice 0 left");
        server.ticks(1);
        has(run("click Alice 0 left"), "Bought 64x Cobblestone for $16.00.");
        has(run("inv Alice"), "COBBLESTONE x64");
        has(run("click Alice 0 right"), "Sold 64x Cobblestone for $4.00.");
        has(run("as Alice /balance"), "Balance: $88.00");
    }

    @Test
    void amountsParseToCents() {
        // Whole amounts and amounts with one or two decimals give cents; null, empty, text,
        // negatives and a third decimal all give a negative result.
        assertEquals(2500, EconomyService.parseAmountToCents("25"));
        assertEquals(2550, EconomyService.parseAmountToCents("25.50"));
        assertEquals(5000, EconomyService.parseAmountToCents("50.0"));
        assertEquals(0, EconomyService.parseAmountToCents("0"));
        for (String bad : new String[]{null, "", "abc", "-5", "1.234"}) assertTrue(EconomyService.parseAmountToCents(bad) < 0, bad);
    }

    @Test
    void aSaleDiscountsItsItemsAndIsAnnouncedOnce() throws Exception {
        start(FIXED);
        FileConfiguration shop = plugin().getShopConfig();
        // The sale is set on the loaded shop config, saved, and reloaded with /shopset reload
        // before prices are read.
        shop.set("shop.sales.flash.name", "Flash Sale");
        shop.set("shop.sales.flash.start", "2000-01-01 00:00");
        shop.set("shop.sales.flash.end", "2999-01-01 00:00");
        shop.set("shop.sales.flash.buy-discount-percent", 20);
        shop.set("shop.sales.flash.categories", List.of("ores"));
        plugin().saveShopConfig();
        run("/shopset reload");
        // Only ores get 20% off: diamond goes from 250 to 200, and cobblestone stays at 16.
        has(run("/shop price diamond"), "Buy: $200.00");
        has(run("/shop price cobblestone"), "Buy: $16.00");
        has(run("/shop sales"), "Flash Sale • 20% off Ores");
        // 20 * 60 ticks is one minute at 20 ticks a second; the sale is broadcast within the first
        // minute and not in the next.
        has(server.ticks(20 * 60), "[broadcast]", "SHOP SALE Flash Sale is live: 20% off Ores!");
        assertFalse(server.ticks(20 * 60).contains("SHOP SALE"));
    }

    @Test
    void aPurchaseForAnOfflinePlayerIsDeliveredOnJoin() throws Exception {
        start(FIXED);
        run("join Bob");
        UUID bob = Bukkit.getPlayerExact("Bob").getUniqueId();
        run("quit Bob");
        EconomyService eco = plugin().getEconomy();
        // Discord's /buy runs on a JDA thread.
        EconomyService.PurchaseResult result = CompletableFuture.supplyAsync(
                () -> eco.buy(bob, "Bob", eco.findShopItem("iron_ingot"), 1, "Discord", true)).get();
        assertTrue(result.success() && result.message().contains("queued"), result.message());
        has(run("join Bob"), "[to Bob] Your shop purchases were delivered.");
        has(run("inv Bob"), "IRON_INGOT x8");
    }
}
