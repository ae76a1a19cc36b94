/*
 * Exercises the plugin's event handling through the server that Main starts. It covers chat
 * filtered by mutes and ignores, command spying, and returning to a death spot. It also covers the
 * ban screen at login, dimension locks on portals, and coloured mob name tags. Each test starts a
 * fresh server in a new temporary folder with Alice online, and reads the text that run returns,
 * where a line meant for one player is marked "[to Name]".
 */
package com.quavora.megaessentials.listeners;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

class ListenersTest {

    @TempDir File dir;
    Main m;

    @BeforeEach
    void start() {
        m = Main.start(dir);
        m.run("join Alice");
    }

    @AfterEach
    void stop() { m.stop(); }

    @Test
    void mutedChatIsBlockedAndIgnoringPlayersGetNothing() {
        m.run("join Bob");
        m.run("join Carol");
        m.run("as Bob /ignore Alice");
        // Bob ignores Alice, so her chat reaches Carol, but no line is addressed to Bob.
        String out = m.run("as Alice hello there");
        assertTrue(out.contains("[to Carol]") && out.contains("hello there"), out);
        assertFalse(out.contains("[to Bob]"), out);

        // The mute lasts five minutes and a moment passes before the next message, so the time
        // left reads 4m and some seconds; the seconds vary, so they are not checked.
        m.run("/mute Alice 5 spamming");
        out = m.run("as Alice still here");
        assertTrue(out.contains("[to Alice] You are muted for another 4m ") && out.contains("s. (spamming)"), out);
        assertFalse(out.contains("still here"), out);
    }

    @Test
    void spySeesOtherPlayersCommands() {
        m.run("join Bob");
        m.run("op Bob");
        m.run("as Bob /spy");
        // Only Bob, the spy, gets the "[CS]" line for Alice's command, and he gets none for his
        // own.
        String out = m.run("as Alice /spawn");
        assertTrue(out.contains("[to Bob] [CS] Alice: /spawn"), out);
        assertFalse(m.run("as Bob /spawn").contains("[CS]"));
    }

    @Test
    void backReturnsToDeathSpotAfterRelog() {
        m.run("move Alice 120 64 -40");
        m.run("die Alice");
        m.run("respawn Alice");
        // The death spot must survive a quit and a rejoin for /back to find it.
        m.run("quit Alice");
        m.run("join Alice");
        assertTrue(m.run("as Alice /back").contains("[to Alice] Teleported back."));
        // The position is read after two ticks, which allows the teleport to be scheduled instead
        // of done at once.
        m.ticks(2);
        assertEquals(120, Bukkit.getPlayerExact("Alice").getLocation().getBlockX());
        assertEquals(-40, Bukkit.getPlayerExact("Alice").getLocation().getBlockZ());
    }

    @Test
    void bannedPlayerSeesTheBanScreenOnLogin() {
        m.run("/tempban Alice 2h Griefing");
        String out = m.run("join Alice");
        assertTrue(out.contains("You are banned from this server!"), out);
        assertTrue(out.contains("Reason: Griefing"), out);
        // A 2h ban, less the moments before the login, leaves 1h 59m and some seconds.
        assertTrue(out.contains("Expires in: 1h 59m"), out);
        // No player object exists, so the login was refused.
        assertNull(Bukkit.getPlayerExact("Alice"));
    }

    @Test
    void lockedNetherPortalIsRefusedAfterReload() {
        m.plugin().getConfig().set("dimension-locks.nether.enabled", true);
        m.plugin().getConfig().set("dimension-locks.nether.duration-hours", 3);
        m.plugin().saveConfig();
        m.run("/mel reload");
        String out = m.run("portal Alice nether");
        // With a 3h lock and no start set, the time left a moment later reads 2h 59m and some
        // seconds.
        assertTrue(out.contains("[to Alice] This dimension is locked. Opens in 2h 59m"), out);
        assertEquals("world", Bukkit.getPlayerExact("Alice").getWorld().getName());
        // The end has no lock set, so its portal still moves Alice.
        m.run("portal Alice end");
        assertEquals("world_the_end", Bukkit.getPlayerExact("Alice").getWorld().getName());
    }

    @Test
    void aFirstEnabledLockStartsAtItsConfiguredDate() {
        // The start is written to the minute in London time, which drops the current seconds. The
        // lock therefore opens just under 1d 3h from now, that is 1d 2h 59m and some seconds. Only
        // the first digit of the minutes is checked.
        String tomorrow = LocalDateTime.now(ZoneId.of("Europe/London")).plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        m.plugin().getConfig().set("dimension-locks.nether.enabled", true);
        m.plugin().getConfig().set("dimension-locks.nether.start", tomorrow);
        m.plugin().getConfig().set("dimension-locks.nether.duration-hours", 3);
        m.plugin().saveConfig();
        m.run("/mel reload");
        String out = m.run("portal Alice nether");
        assertTrue(out.contains("Opens in 1d 2h 5"), out);
    }

    @Test
    void nameTagIsColouredOnlyWhenNickColoursAreAllowed() {
        m.run("nametag Alice &cRex");
        assertEquals("&cRex", lastMobName());
        // Without this permission the & code stays as literal text; with it the name turns red and
        // the code disappears.
        m.run("perm Alice megaessentials.nick.colors true");
        m.run("nametag Alice &cRex");
        assertEquals("Rex", lastMobName());
        assertEquals(NamedTextColor.RED, lastMob().customName().color());
    }

    /**
     * Takes the last non-player living entity in the world's list, relied on here as the mob named
     * most recently; it throws if there is none.
     */
    private LivingEntity lastMob() {
        List<LivingEntity> mobs = Bukkit.getWorld("world").getLivingEntities();
        return mobs.stream().filter(e -> !(e instanceof Player)).reduce((a, b) -> b).orElseThrow();
    }

    private String lastMobName() { return PlainTextComponentSerializer.plainText().serialize(lastMob().customName()); }
}
