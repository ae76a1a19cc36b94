/*
 * Checks two integrations through the server that Main starts. The first is a LuckPerms prefix and
 * suffix placed around a player's display name and tab-list name. The second is the PlaceholderAPI
 * values the plugin computes for a player. Each test gets a fresh server in a new temporary
 * folder, with Alice joined.
 */
package com.quavora.megaessentials.hooks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

class HooksTest {

    @TempDir File dir;
    Main m;

    @BeforeEach
    void start() {
        m = Main.start(dir);
        m.run("join Alice");
    }

    @AfterEach
    void stop() { m.stop(); }

    /**
     * Flattens a component to its bare text, so the asserts ignore colours.
     */
    private static String plain(net.kyori.adventure.text.Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    @Test
    void luckPermsPrefixShowsInNamesAndFollowsChanges() {
        m.run("lp Alice prefix &c[Admin]");
        m.run("lp Alice suffix &7*");
        Player alice = Bukkit.getPlayerExact("Alice");
        // Prefix and suffix attach with no spaces, and the &c and &7 colour codes do not show as
        // text.
        assertEquals("[Admin]Alice*", plain(alice.displayName()));
        assertEquals("[Admin]Alice*", plain(alice.playerListName()));
        m.run("lp Alice prefix &a[Mod]");
        // The new prefix shows without Alice rejoining.
        assertTrue(plain(alice.displayName()).startsWith("[Mod]Alice"), plain(alice.displayName()));
        m.run("op Alice");
        m.run("as Alice /nick Al");
        m.run("lp Alice prefix &e[VIP]");
        // Once Alice has a nickname, her display name is the bare nickname and a later prefix
        // change does not touch it.
        assertEquals("Al", plain(alice.displayName()));
    }

    @Test
    void placeholdersAnswerComputedValues() {
        m.run("op Alice");
        m.run("as Alice /sethome base");
        m.run("/eco give Alice 5");
        // $105.00 after a gift of 5 means a new player starts with 100; an unknown placeholder
        // comes back exactly as written.
        assertTrue(m.run("papi Alice %megaessentials_balance% %megaessentials_homes% %megaessentials_is_afk% %megaessentials_nope%")
                .contains("[PlaceholderAPI] $105.00 1 false %megaessentials_nope%"));
        m.run("as Alice /afk");
        assertTrue(m.run("papi Alice %megaessentials_is_afk%").contains("[PlaceholderAPI] true"));
    }
}
