/*
 * Drives a two-player item trade through text commands given to the server that Main starts. Alice
 * and Bob join and each gets a stack. One asks with /trade and the other answers, then inventory
 * clicks move items into the offers and mark each side ready. Each test runs on a new server in a
 * fresh temporary folder and stops it afterwards. count is how the tests see where items ended up.
 */
package com.quavora.megaessentials.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

class TradeManagerTest {
    /**
     * JUnit makes a new temporary folder for each test, so no server starts with data saved by
     * another test.
     */
    @TempDir File dir;
    Main server;

    @BeforeEach
    void start() {
        server = Main.start(dir);
        server.run("join Alice");
        server.run("join Bob");
        server.run("give Alice diamond 3");
        server.run("give Bob gold_ingot 5");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Sets up the open trade that every test but the last builds on. Alice's request must reach
     * Bob, and Bob's /trade back opens the trade. Each player then clicks slot 81 to move his
     * first hotbar stack into his offer.
     */
    private void openAndOffer() {
        assertTrue(server.run("as Alice /trade Bob").contains("Alice wants to trade with you"));
        assertTrue(server.run("as Bob /trade Alice").contains("Trading with Bob"));
        server.run("click Alice 81 left"); // hotbar slot 0 into Alice's offer
        server.run("click Bob 81 left");
    }

    /**
     * Sums amounts over every slot and skips empty (null) ones, so an item counts wherever it sits
     * in the inventory.
     */
    private int count(String player, Material type) {
        int n = 0;
        for (ItemStack item : Bukkit.getPlayerExact(player).getInventory().getContents()) {
            if (item != null && item.getType() == type) n += item.getAmount();
        }
        return n;
    }

    @Test
    void bothReadySwapsTheOffers() {
        openAndOffer();
        // Alice's three diamonds left her inventory when she offered them, so offering moves items
        // rather than copying them.
        assertEquals(0, count("Alice", Material.DIAMOND));
        // Alice's ready click; the trade completes only once Bob's click on 53 follows.
        server.run("click Alice 45 left");
        assertTrue(server.run("click Bob 53 left").contains("Trade with Bob completed."));
        // After the swap each player holds the other's full stack (5 gold for Alice, 3 diamonds
        // for Bob) and none of his own kind is left.
        assertEquals(5, count("Alice", Material.GOLD_INGOT));
        assertEquals(3, count("Bob", Material.DIAMOND));
        assertEquals(0, count("Alice", Material.DIAMOND));
        assertEquals(0, count("Bob", Material.GOLD_INGOT));
    }

    @Test
    void closingCancelsAndGivesOffersBack() {
        openAndOffer();
        // Bob is the one who closes, yet both offers go back, Alice's included.
        assertTrue(server.run("close Bob").contains("Trade cancelled."));
        assertEquals(3, count("Alice", Material.DIAMOND));
        assertEquals(5, count("Bob", Material.GOLD_INGOT));
    }

    @Test
    void changingAnOfferClearsBothReadyMarks() {
        openAndOffer();
        server.run("click Alice 45 left");
        // Bob's offer changes after Alice marked ready, so her mark is cleared and his click on 53
        // cannot complete the trade; Alice gets no gold and Bob keeps all 5.
        server.run("click Bob 5 left"); // Bob takes his gold back
        server.run("click Bob 53 left");
        assertEquals(0, count("Alice", Material.GOLD_INGOT));
        assertEquals(5, count("Bob", Material.GOLD_INGOT));
    }

    @Test
    void requestsLapseAfterAMinuteAndNeedArguments() {
        assertTrue(server.run("as Alice /trade Alice").contains("cannot trade with yourself"));
        server.run("as Alice /trade Bob");
        // 61 seconds is one past the minute a request lasts, and the expiry notice goes to the
        // player who asked.
        assertTrue(server.run("wait 61").contains("Your trade request to Bob expired."));
        // Alice's request has lapsed, so Bob's /trade sends a new request instead of opening a
        // trade.
        assertTrue(server.run("as Bob /trade Alice").contains("Trade request sent to Alice."));
        assertTrue(server.run("as Alice /trade").contains("/trade")); // usage from plugin.yml
    }
}
