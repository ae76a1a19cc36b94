/*
 * Runs everyday commands against one shared setup and checks that the plug-in answers each of them
 * once and correctly. boot writes a config with a 60-second AFK kick and a 1-second TPA timeout,
 * then starts the server. It joins Alice as operator and Bob, and keeps the output of the first
 * join so a test can search it for start-up warnings. down stops the server after each test.
 */
package com.quavora.megaessentials;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

// Issue 14: slips seen in use, each through the plug-in as the start program joins it.
class UseSlipsTest {
    @TempDir File dir;
    Main s;
    MegaEssentialsLite plugin;
    String started;

    @BeforeEach void boot() throws Exception {
        File f = new File(dir, "plugins/MegaEssentialsLite/config.yml");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), "afk:\n  kick-after-seconds: 60\nteleport:\n  tpa:\n    request-timeout-seconds: 1\n");
        s = Main.start(dir);
        started = s.run("join Alice");
        s.run("op Alice");
        s.run("join Bob");
        plugin = (MegaEssentialsLite) s.plugin();
    }

    @AfterEach void down() { if (s != null) s.stop(); }

    @Test void othersNeedTheOthersNodes() {
        // Carol holds the base feed and enderchest nodes but not the nodes for others, so acting
        // on Bob is refused.
        s.run("join Carol");
        s.run("perm Carol megaessentials.feed");
        s.run("perm Carol megaessentials.enderchest");
        assertTrue(s.run("as Carol /feed Bob").contains("You don't have permission to feed others."));
        assertTrue(s.run("as Carol /enderchest Bob").contains("You don't have permission to open others' ender chests."));

        s.run("as Bob /sethome base");
        s.run("join Eve");
        // homes.admin lets Eve reach Bob's home with the owner:name form.
        s.run("perm Eve megaessentials.homes.admin");
        assertTrue(s.run("as Eve /home Bob:base").contains("[to Eve] Teleported to Bob's home base."));
        s.run("perm Carol megaessentials.home.others");
        // home.others is enough for Carol to rename Bob's home; the new name cave is then found in
        // the data store.
        s.run("as Carol /renamehome Bob base cave");
        assertNotNull(plugin.getDataStore().getHome(Bukkit.getPlayerExact("Bob").getUniqueId(), "cave"));
    }

    @Test void gamemodeShortcutGateAgreesWithTheCommand() {
        // Each row is the player, the node granted and the target; the /gmc argument is left out
        // when players target themselves, and the node doubles as the failure message.
        for (String[] c : new String[][]{{"Dave", "megaessentials.gamemode", "Dave"}, {"Gina", "megaessentials.gamemode.creative.others", "Bob"},
                {"Erin", "megaessentials.gamemode.c", "Erin"}}) {
            s.run("join " + c[0]);
            s.run("perm " + c[0] + " " + c[1]);
            s.run("as " + c[0] + " /gmc" + (c[0].equals(c[2]) ? "" : " " + c[2]));
            assertEquals(GameMode.CREATIVE, Bukkit.getPlayerExact(c[2]).getGameMode(), c[1]);
        }
    }

    @Test void tpaRequestExpiresAtItsTimeout() throws Exception {
        s.run("as Bob /tpa Alice");
        // Both server time (1.5 seconds) and real time (a 1.1-second sleep) pass the 1-second
        // timeout before the last wait, whose output must hold both expiry messages.
        s.run("wait 1.5");
        Thread.sleep(1100);
        String out = s.run("wait 1");
        assertTrue(out.contains("[to Bob] Your TPA request to Alice expired."));
        assertTrue(out.contains("[to Alice] The TPA request expired."));
    }

    @Test void reloadKeepsScheduledMaintenance() {
        // A 30-minute scheduled window must still show in the status after /mel reload.
        s.run("/maintenance server on Patch day 30m");
        s.run("as Alice /mel reload");
        assertFalse(s.run("/maintenance status").contains("No server or world maintenance"));
    }

    @Test void weeksAndOneWordDatesAreRead() {
        // The duration 1w must be accepted, and the dimension lock must take a date with no time
        // part.
        assertFalse(s.run("as Alice /tempban Dave 1w Xray").contains("Invalid duration"));
        s.run("/dimensionlock nether until 2099-06-01");
        assertTrue(plugin.getDimensionLocks().isLocked(World.Environment.NETHER));
    }

    @Test void startAndConsoleAnswerOnce() {
        // The config sets the AFK kick to 60 seconds, so the start-up output must hold no warning
        // about a non-positive timeout.
        assertFalse(started.contains("afk.timeout-seconds is <= 0"));
        // From the console, /ping must give only the in-game-only reply and not a second not-found
        // line.
        String out = s.run("/ping");
        assertTrue(out.contains("This command can only be used in-game."));
        assertFalse(out.contains("Player not found."));
    }
}
