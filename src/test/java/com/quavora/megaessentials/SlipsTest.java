/*
 * Checks single behaviours through the running plug-in: the AFK toggle, nick formatting across a
 * rejoin, maintenance messages and moving a player who rejoins, and damage when the arena is
 * disabled. boot writes config.yml, starts the server in a temporary folder, joins Alice and
 * returns the plug-in. Tests use that return value to reach its managers directly. down stops the
 * server after each test.
 */
package com.quavora.megaessentials;

import static org.junit.jupiter.api.Assertions.*;

import com.quavora.megaessentials.util.TextUtil;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

// Issue 9: each slip, seen through the plug-in.
class SlipsTest {
    @TempDir File dir;
    Main s;

    MegaEssentialsLite boot(String yaml) throws Exception {
        File f = new File(dir, "plugins/MegaEssentialsLite/config.yml");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), yaml);
        s = Main.start(dir);
        s.run("join Alice");
        return (MegaEssentialsLite) s.plugin();
    }

    @AfterEach void down() { if (s != null) s.stop(); }

    Player alice() { return Bukkit.getPlayerExact("Alice"); }

    @Test void afkTogglesOff() throws Exception {
        boot("");
        assertTrue(s.run("as Alice /afk").contains("[to Alice] You are now marked AFK."));
        // The second /afk must turn the mark off again rather than repeat it.
        assertTrue(s.run("as Alice /afk").contains("[to Alice] You are no longer AFK."));
    }

    @Test void nickKeepsFormatsWithoutColoursAndSurvivesRejoin() throws Exception {
        MegaEssentialsLite plugin = boot("nicks:\n  allow-colors: false\n  allow-formatting: true\nchat:\n  use-luckperms-prefix-suffix: false\n");
        s.run("perm Alice megaessentials.nick true");
        // With colours off and formatting on, &c is dropped and &l kept, so the stored nick is
        // &lBob.
        s.run("as Alice /nick &l&cBob");
        assertEquals("&lBob", plugin.getNickManager().getNick(alice().getUniqueId()));
        s.run("quit Alice");
        s.run("join Alice");
        // After a quit and a join, the display name is still built from the stored nick text.
        assertEquals(TextUtil.component("&lBob"), alice().displayName());
    }

    @Test void maintenanceNamesTheServerAndMovesARejoinerWithAnnouncementsOff() throws Exception {
        MegaEssentialsLite plugin = boot("server-name: TestNet\nmaintenance:\n  announcements:\n    announce-on-join: false\n"
                + "    server-scheduled-chat: ['Soon: {server}']\n");
        // {server} in the scheduled chat line becomes the server-name value, TestNet.
        assertTrue(s.run("/maintenance server on test").contains("[to Alice] Soon: TestNet"));
        s.run("/maintenance server off");
        s.run("move Alice 0 65 0 world_nether");
        s.run("quit Alice");
        // World maintenance starts while Alice is offline in the nether and announce-on-join is
        // off, so only the rejoin can move her out.
        plugin.getMaintenance().enableWorld("world_nether", 0L, "test", "Console");
        s.run("join Alice");
        // One second of ticks passes before her world is checked.
        s.run("wait 1");
        assertEquals("world", alice().getWorld().getName());
    }

    @Test void disabledArenaLetsMobsBeHurt() throws Exception {
        boot("pvp-arena:\n  enabled: false\n  region: {world: world, x1: -50, y1: 0, z1: -50, x2: 50, y2: 200, z2: 50}\n");
        Entity mob = alice().getWorld().spawnEntity(alice().getLocation(), EntityType.ZOMBIE);
        // The region spans -50 to 50 in x and z, but with the arena disabled a player's hit on a
        // zombie must stay uncancelled.
        EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(alice(), mob, DamageCause.ENTITY_ATTACK, 4.0);
        Bukkit.getPluginManager().callEvent(e);
        assertFalse(e.isCancelled());
    }
}
