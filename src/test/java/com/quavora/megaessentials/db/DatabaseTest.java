/*
 * Proves that warps, homes, mutes, warns, reports and ignores written through commands are read
 * back after a full restart on the same folder. boot starts the server, joins Alice and Bob and
 * makes Alice operator. The test boots, writes, stops and boots again, then checks both the
 * command replies and the data store.
 */
package com.quavora.megaessentials.db;

import static org.junit.jupiter.api.Assertions.*;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.data.DataStore;

import java.io.File;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

class DatabaseTest {
    @TempDir File dir;
    Main server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    private void boot() {
        server = Main.start(dir);
        server.run("join Alice");
        server.run("join Bob");
        server.run("op Alice");
    }

    @Test
    void rowsWrittenThroughThePluginSurviveARestart() {
        boot();
        // The warp at x 10 and the home at x 20 differ, so each teleport can be told apart after
        // the restart.
        server.run("move Alice 10 65 10");
        server.run("as Alice /setwarp market");
        server.run("move Alice 20 65 20");
        server.run("as Alice /sethome base");
        server.run("as Alice /mute Bob 30 spam");
        server.run("as Alice /warn Bob rude");
        // On a fresh folder the first report gets number 1.
        assertTrue(server.run("as Alice /report Bob griefing").contains("Report submitted as #1."));
        server.run("as Alice /ignore Bob"); // goes through the write queue, which close() must drain
        server.stop();

        boot();
        // Players are fetched only after the second boot, from the new server.
        Player alice = Bukkit.getPlayerExact("Alice");
        UUID bob = Bukkit.getPlayerExact("Bob").getUniqueId();
        assertTrue(server.run("as Alice /warp market").contains("Teleported to market."));
        assertEquals(10, alice.getLocation().getBlockX());
        assertTrue(server.run("as Alice /home base").contains("Teleported to home base."));
        assertEquals(20, alice.getLocation().getBlockX());

        DataStore ds = ((MegaEssentialsLite) server.plugin()).getDataStore();
        assertTrue(ds.isMuted(bob));
        assertEquals("spam", ds.getMute(bob).reason());
        assertEquals("rude", ds.getActiveWarns(bob).get(0).reason());
        // The single open report must keep its id, its target and its reason.
        DataStore.ReportRecord report = ds.getOpenReports(1, 10).get(0);
        assertEquals(1, report.id());
        assertEquals(bob, report.targetUuid());
        assertEquals("griefing", report.reason());
        assertTrue(ds.isIgnoring(alice.getUniqueId(), bob));
    }
}
