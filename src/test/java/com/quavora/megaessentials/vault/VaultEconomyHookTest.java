/*
 * Uses the Economy that the plugin registers with Bukkit's services manager, the way another
 * plugin would. It checks deposits, withdrawals and refusals, and that these show up in the
 * plugin's /ecohist history.
 */
package com.quavora.megaessentials.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

class VaultEconomyHookTest {
    @TempDir File dir;
    Main server;

    @BeforeEach
    void start() {
        server = Main.start(dir);
        server.run("join Alice");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void anotherPluginChangesBalancesThroughTheService() {
        Economy eco = Bukkit.getServicesManager().load(Economy.class);
        OfflinePlayer alice = Bukkit.getPlayerExact("Alice");
        // The starting balance is read rather than assumed, so every sum below is relative to it.
        double start = eco.getBalance(alice);
        assertTrue(eco.depositPlayer(alice, 25).transactionSuccess());
        // The deprecated by-name call reaches the same account as the OfflinePlayer one.
        assertTrue(eco.withdrawPlayer("Alice", 10).transactionSuccess());
        // Withdrawing more than the balance is refused with an error message.
        EconomyResponse refused = eco.withdrawPlayer(alice, start + 1000);
        assertFalse(refused.transactionSuccess());
        assertEquals("Insufficient funds", refused.errorMessage);
        // A negative withdrawal is refused as well.
        assertFalse(eco.withdrawPlayer(alice, -5).transactionSuccess());
        // The net change is 25 − 10 = 15; neither refused call changed the balance, and the
        // refused response carried the balance as it stood.
        assertEquals(start + 15, eco.getBalance(alice), 1e-9);
        assertEquals(start + 15, refused.balance, 1e-9);
        String history = server.run("/ecohist Alice");
        // Changes made through Vault are logged and attributed to Vault.
        assertTrue(history.contains("Vault deposit") && history.contains("by Vault"), history);
    }
}
