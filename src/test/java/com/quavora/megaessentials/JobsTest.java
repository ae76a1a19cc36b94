package com.quavora.megaessentials;

import static org.junit.jupiter.api.Assertions.*;

import com.quavora.megaessentials.util.TextUtil;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

// Issue 17: one test for each job that had none, through the plug-in as the start program joins it.
class JobsTest {
    @TempDir File dir;
    Main s;
    File config;

    void boot(String yaml) throws Exception {
        config = new File(dir, "plugins/MegaEssentialsLite/config.yml");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), yaml);
        s = Main.start(dir);
        s.run("join Alice");
        s.run("op Alice");
        s.run("join Bob");
    }

    @AfterEach void down() { if (s != null) s.stop(); }

    static Player p(String name) { return Bukkit.getPlayerExact(name); }

    @Test void melShowsStatusAndReloadRereadsTheConfig() throws Exception {
        boot("rules:\n  lines: ['Old rule']\n");
        String status = s.run("/mel status");
        for (String line : new String[]{"Economy: OK", "Discord: Disabled", "Maintenance: Enabled (0 active)", "Trade: Loaded", "Broadcasts: Loaded"})
            assertTrue(status.contains(line), line);
        Files.writeString(config.toPath(), "rules:\n  lines: ['New rule']\n");
        assertTrue(s.run("as Alice /mel reload").contains("[MEL] Reload complete"));
        String rules = s.run("as Bob /rules");
        assertTrue(rules.contains("[to Bob] New rule"));
        assertFalse(rules.contains("Old rule"));
    }

    @Test void teleportsMoveTheRightPlayer() throws Exception {
        boot("");
        s.run("move Bob 100 65 100");
        s.run("as Alice /tp Bob");
        assertEquals(100, p("Alice").getLocation().getBlockX());
        s.run("move Bob 50 65 50");
        s.run("as Alice /tphere Bob");
        assertEquals(100, p("Bob").getLocation().getBlockX());
        s.run("as Alice /tppos 7 70 9");
        assertEquals(9, p("Alice").getLocation().getBlockZ());
        s.run("as Alice /tpworld world_nether");
        assertEquals("world_nether", p("Alice").getWorld().getName());
        assertTrue(s.run("as Bob /tpa Bob").contains("You can't TPA to yourself."));
        assertTrue(s.run("as Bob /tpa Alice").contains("[to Alice] Bob wants to teleport to you."));
        assertTrue(s.run("as Alice /tpaccept").contains("[to Bob] Teleport request accepted."));
        assertEquals("world_nether", p("Bob").getWorld().getName());
    }

    @Test void broadcastsReachPlayersAndStaffChatOnlyStaff() throws Exception {
        boot("broadcasts:\n  enabled: true\n  interval-seconds: 60\n  messages: ['Vote daily']\n");
        s.run("join Carol");
        s.run("perm Carol megaessentials.broadcast.mute");
        assertTrue(s.run("as Alice /broadcast Hello all").contains("[Broadcast] Hello all"));
        String auto = s.run("wait 61");
        assertTrue(auto.contains("[to Alice]") && auto.contains("[to Bob]") && auto.contains("Vote daily"), auto);
        assertFalse(auto.contains("[to Carol]"));
        String staff = s.run("as Alice /staffchat meeting now");
        assertTrue(staff.contains("[to Alice]") && staff.contains("[Staff] Alice: meeting now"));
        assertFalse(staff.contains("[to Bob]"));
    }

    @Test void flyGodAndVanishChangeWhatThePlayerCanDoAndWhoSeesThem() throws Exception {
        boot("");
        s.run("as Alice /fly");
        assertTrue(p("Alice").getAllowFlight() && p("Alice").isFlying());
        s.run("as Alice /fly");
        assertFalse(p("Alice").getAllowFlight());
        s.run("as Alice /god");
        s.run("hit Bob Alice 5");
        assertEquals(20, p("Alice").getHealth());
        s.run("as Alice /god");
        s.run("hit Bob Alice 5");
        assertEquals(15, p("Alice").getHealth());
        s.run("join Carol");
        s.run("perm Carol megaessentials.vanish.see");
        s.run("as Alice /vanish");
        assertFalse(p("Bob").canSee(p("Alice")));
        assertTrue(p("Carol").canSee(p("Alice")));
        s.run("as Alice /vanish");
        assertTrue(p("Bob").canSee(p("Alice")));
        s.run("as Alice /vanish");
        assertFalse(s.run("quit Alice").contains("Alice left"));
    }

    @Test void playerStateCommandsChangeTheTargetAndNeedOthersNodes() throws Exception {
        boot("");
        s.run("join Carol");
        for (String node : new String[]{"heal", "clearinv", "gamemode", "speed"}) s.run("perm Carol megaessentials." + node);
        s.run("hit Alice Bob 5");
        assertTrue(s.run("as Carol /heal Bob").contains("You don't have permission to heal others."));
        assertEquals(15, p("Bob").getHealth());
        s.run("as Alice /heal Bob");
        assertEquals(20, p("Bob").getHealth());
        p("Bob").setFoodLevel(3);
        s.run("as Alice /feed Bob");
        assertEquals(20, p("Bob").getFoodLevel());
        s.run("give Bob DIAMOND 5");
        assertTrue(s.run("as Carol /clearinv Bob").contains("You don't have permission to clear inventories for others."));
        assertTrue(p("Bob").getInventory().contains(Material.DIAMOND));
        s.run("as Alice /clearinv Bob");
        assertFalse(p("Bob").getInventory().contains(Material.DIAMOND));
        assertTrue(s.run("as Carol /gamemode creative Bob").contains("You don't have permission to change other players' gamemode."));
        s.run("as Alice /gamemode creative Bob");
        assertEquals(GameMode.CREATIVE, p("Bob").getGameMode());
        s.run("as Alice /gms Bob");
        assertEquals(GameMode.SURVIVAL, p("Bob").getGameMode());
        s.run("as Carol /speed fly 10 Bob");
        assertEquals(0.1f, p("Bob").getFlySpeed());
        s.run("as Alice /speed walk 10 Bob");
        assertEquals(0.6f, p("Bob").getWalkSpeed(), 1e-6);
    }

    @Test void inventoryAndItemToolsWorkOnTheRightItems() throws Exception {
        boot("");
        s.run("give Bob DIAMOND 3");
        s.run("as Alice /invsee Bob");
        assertSame(p("Bob").getInventory(), p("Alice").getOpenInventory().getTopInventory());
        s.run("as Alice /enderchest Bob");
        assertSame(p("Bob").getEnderChest(), p("Alice").getOpenInventory().getTopInventory());
        s.run("close Alice");
        s.run("give Alice DIAMOND_SWORD");
        s.run("as Alice /itemname &bBlade");
        s.run("as Alice /itemlore add Sharp edge");
        ItemStack sword = p("Alice").getInventory().getItemInMainHand();
        assertEquals(TextUtil.color("&bBlade"), sword.getItemMeta().getDisplayName());
        assertEquals(java.util.List.of("Sharp edge"), sword.getItemMeta().getLore());
        s.run("as Alice /invsave kit");
        // the snapshot is written on the database's writer thread, as a player's next command would find it
        MegaEssentialsLite plugin = (MegaEssentialsLite) s.plugin();
        for (int i = 0; i < 100 && plugin.getDataStore().getInventorySnapshot(p("Alice").getUniqueId(), "kit") == null; i++) Thread.sleep(20);
        s.run("as Alice /hat");
        assertEquals(Material.DIAMOND_SWORD, p("Alice").getInventory().getHelmet().getType());
        assertTrue(p("Alice").getInventory().getItemInMainHand().getType().isAir());
        s.run("as Alice /invload kit confirm");
        assertNull(p("Alice").getInventory().getHelmet());
        assertEquals(sword, p("Alice").getInventory().getItemInMainHand());
    }

    @Test void infoCommandsAnswerWithTheRightPlayersData() throws Exception {
        boot("");
        s.run("as Bob /sethome base");
        s.run("wait 61");
        String stats = s.run("/serverstats");
        assertTrue(stats.contains("Players: 2/") && stats.contains("Worlds loaded: 3"), stats);
        s.run("join Carol");
        assertTrue(s.run("as Alice /ping Bob").contains("Ping for Bob: " + p("Bob").getPing() + "ms"));
        assertTrue(s.run("as Alice /playtime Bob").contains("Playtime for Bob: 0d 0h 1m"));
        assertTrue(s.run("as Alice /playtime Carol").contains("Playtime for Carol: 0d 0h 0m"));
        s.run("quit Bob");
        String seen = s.run("as Alice /seen Bob");
        assertTrue(seen.contains("Seen: Bob") && seen.contains("Status: Offline") && seen.contains("Homes: 1"), seen);
    }

    @Test void proxyDisplayNameFillsServerInMaintenanceMessages() throws Exception {
        boot("server-name: TestNet\nproxy:\n  enabled: true\n  display-name: Lobby-1\n"
                + "maintenance:\n  announcements:\n    server-scheduled-chat: ['Soon: {server}']\n");
        assertTrue(s.run("/maintenance server on test").contains("[to Alice] Soon: Lobby-1"));
    }
}
