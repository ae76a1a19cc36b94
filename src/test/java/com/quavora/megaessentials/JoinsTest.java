/*
 * Boots the plug-in on a fresh server in a temporary folder with a written config.yml and joins
 * Alice. It then drives the server with console lines such as move, wait, break and brand, and
 * checks both the replies and the player's state. Each test calls boot first, and down stops the
 * server after each test. alice() looks the player up again on every call, so a kick shows as
 * null.
 */
package com.quavora.megaessentials;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

// Issue 8: the parts onEnable now joins.
class JoinsTest {
    @TempDir File dir;
    Main s;

    /**
     * Writes yaml as the plug-in's config.yml before the server starts, so the plug-in reads these
     * settings when it enables.
     */
    void boot(String yaml) throws Exception {
        File f = new File(dir, "plugins/MegaEssentialsLite/config.yml");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), yaml);
        s = Main.start(dir);
        s.run("join Alice");
    }

    @AfterEach void down() { if (s != null) s.stop(); }

    Player alice() { return Bukkit.getPlayerExact("Alice"); }

    @Test void homeWarmupArrivesAfterItsSecondsAndAMoveCancelsIt() throws Exception {
        boot("teleport:\n  warmup-seconds: 3\n");
        s.run("move Alice 10 65 10");
        s.run("as Alice /sethome base");
        s.run("move Alice 40 65 40");
        assertFalse(s.run("as Alice /home base").contains("Teleported"));
        // With a 3-second warmup, Alice is still at x 40 after 2 seconds; the next 2 seconds pass
        // the 3-second mark and she lands on the home at x 10.
        s.run("wait 2");
        assertEquals(40, alice().getLocation().getBlockX());
        assertTrue(s.run("wait 2").contains("[to Alice] Teleported to home base."));
        assertEquals(10, alice().getLocation().getBlockX());
        s.run("move Alice 20 65 20");
        s.run("as Alice /home base");
        // Moving one block during the warmup cancels it, and 4 more seconds bring no teleport, so
        // she stays at x 21.
        assertTrue(s.run("move Alice 21 65 21").contains("[to Alice] Teleport cancelled"));
        assertFalse(s.run("wait 4").contains("Teleported"));
        assertEquals(21, alice().getLocation().getBlockX());
    }

    // Needs the LuckPerms stand-in's console line `lp <name> meta <key> <value>` (issue 10).
    @Test void sethomeLimitComesFromLuckPermsMeta() throws Exception {
        boot("homes:\n  max-homes-per-player: 5\n");
        // The meta value 2 is the limit that applies instead of the config's 5, so the third home
        // is refused.
        s.run("lp Alice meta max-homes 2");
        s.run("as Alice /sethome a");
        s.run("as Alice /sethome b");
        assertTrue(s.run("as Alice /sethome c").contains("home limit (2)"));
    }

    @Test void restrictedCreativeRefusesABreak() throws Exception {
        boot("restricted-creative:\n  enabled: true\n");
        alice().setGameMode(GameMode.CREATIVE);
        // In creative mode the break gets a message to Alice and the block at 5 64 5 is still
        // there afterwards.
        assertTrue(s.run("break Alice 5 64 5").contains("[to Alice]"));
        assertNotEquals(Material.AIR, alice().getWorld().getBlockAt(5, 64, 5).getType());
    }

    @Test void brandBlockerKicksABlockedBrand() throws Exception {
        boot("security:\n  client-brand-blocker:\n    enabled: true\n    blocked-brands: [forge]\n");
        // The brand reply and one second of ticks are joined before checking, so the message
        // counts from either line; by then Alice has been kicked.
        String out = s.run("brand Alice forge") + s.run("wait 1");
        assertTrue(out.contains("[to Alice]"));
        assertNull(alice());
        // STRICT: a channel registered before the brand arrives does not cut the configured delay short
        s.plugin().getConfig().set("security.client-brand-blocker.mode", "STRICT");
        s.run("join Bob");
        s.run("register Bob fabric:networking");
        s.run("brand Bob vanilla");
        // After 4 seconds Bob, who registered a channel and then sent a vanilla brand, is still
        // online.
        s.run("wait 4");
        assertNotNull(Bukkit.getPlayerExact("Bob"));
    }
}
