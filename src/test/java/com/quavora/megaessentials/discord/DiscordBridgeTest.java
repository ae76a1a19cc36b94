/*
 * Runs the plug-in's Discord bridge end to end. A local server for Discord's API starts on a free
 * port. The game config points the bridge at that server's URL and at the ids it hands out for a
 * guild and two channels, and the game then boots with Alice joined. Tests act on either side with
 * run lines and wait for the effect through until, which ticks the game between polls.
 * discord(text) waits for a line on the API side, game(text) waits for text in the collected game
 * output, and down stops the game before the API server.
 */
package com.quavora.megaessentials.discord;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.quavora.megaessentials.MegaEssentialsLite;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.events.StatusChangeEvent;
import net.dv8tion.jda.api.hooks.EventListener;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

// Issue 11: the bridge's jobs, with the plug-in on the stand-in server and JDA on the local stand-in of Discord's API.
class DiscordBridgeTest {
    @TempDir File dir;
    Main game;
    standin.discord.Main discord;
    String out = "";

    @BeforeEach void boot() throws Exception {
        // Port 0 picks a free port; apiUrl() then gives the address to write into the config.
        discord = standin.discord.Main.start("127.0.0.1", 0);
        File f = new File(dir, "plugins/MegaEssentialsLite/config.yml");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), "discord:\n  enabled: true\n  bot-token: any\n  api-url: " + discord.apiUrl() + "\n  guild-id: " + discord.id("guild")
                + "\n  channels:\n    chat: " + discord.id("chat") + "\n    modlog: " + discord.id("logs") + "\ndimension-locks:\n  discord-announce-interval-seconds: 10\n");
        game = Main.start(dir);
        // out gathers game output from the join onwards; until and some tests append to it, and
        // game(text) searches only what was appended.
        out = game.run("join Alice");
    }

    @AfterEach void down() {
        if (game != null) game.stop();
        discord.stop();
    }

    // Ticks the server until probe answers (the bridge's queue and the replies' sync tasks need ticks).
    String until(Supplier<String> probe) throws InterruptedException {
        // 500 rounds of one tick and a 10 ms sleep give each probe roughly five seconds; fail
        // always throws, and its generic return type only lets the method compile.
        for (int i = 0; i < 500; i++) {
            String s = probe.get();
            if (s != null) return s;
            out += game.ticks(1);
            Thread.sleep(10);
        }
        return fail("timed out; game output:\n" + out);
    }

    String discord(String text) throws InterruptedException {
        // Returns the matching line as the API side records it, so tests can check its channel and
        // sender prefix.
        return until(() -> discord.find(text));
    }

    String game(String text) throws InterruptedException {
        // Returns the collected output from the first match onwards, or null to keep polling.
        return until(() -> out.contains(text) ? out.substring(out.indexOf(text)) : null);
    }

    MegaEssentialsLite plugin() {
        return (MegaEssentialsLite) game.plugin();
    }

    @Test void bridgeStartsAndRelaysChatBothWays() throws Exception {
        // The bridge registers 15 slash commands, in exactly this order.
        assertTrue(discord("[commands]").contains("has 15: /ban /tempban /unban /kick /mute /unmute /say /tps /link /balance /pay /request /shop /buy /whois"));
        discord("[presence] online, playing \"1 players online\"");
        // Start-up posts an embed to the logs channel and a plain message to chat.
        assertTrue(discord("is online and ready for players").startsWith("[#logs] MegaBot: [embed]"));
        assertTrue(discord("Server online").startsWith("[#chat] MegaBot:"));
        game.run("as Alice hello from the game");
        assertTrue(discord("hello from the game").startsWith("[#chat] MegaBot:"));
        // A chat message from the Discord user bob appears in game with a [Discord] prefix.
        discord.run("say bob chat hello from discord");
        game("[Discord] Bob: hello from discord");
        // An advancement in game becomes an achievement embed in the logs channel.
        game.run("advance Alice Stone Age");
        discord("[#logs] MegaBot: [embed] 🏆 Achievement — Stone Age");
    }

    // A reload while the bridge still waits for readiness: the abandoned wait schedules no retry of the new bridge.
    @Test void reloadWhileWaitingForReadySchedulesNoRetry() throws Exception {
        discord("[commands]");
        CountDownLatch hold = new CountDownLatch(1);
        // start() is called again to get a bridge whose readiness can be held: the listener blocks
        // JDA's event thread on any status below CONNECTED until the latch opens or 10 seconds
        // pass.
        plugin().getDiscordBridge().start();
        JDA waiting = plugin().getDiscordBridge().getJda();
        waiting.addEventListener((EventListener) e -> {
            if (e instanceof StatusChangeEvent s && s.getNewStatus().compareTo(JDA.Status.CONNECTED) < 0) {
                try { hold.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            }
        });
        // If the status has already reached LOADING_SUBSYSTEMS, the hold came too late and the
        // test is skipped rather than failed.
        assumeTrue(waiting.getStatus().compareTo(JDA.Status.LOADING_SUBSYSTEMS) < 0, "the bridge was ready before it could be held");
        out += game.ticks(1);
        // The reload runs while the held bridge still waits; releasing the latch afterwards lets
        // that old wait finish.
        out += game.run("/mel reload");
        hold.countDown();
        out += game.ticks(1);
        discord("Server online");
        // The new bridge reaches Server online, and the output holds no retry message, so the
        // finished old wait scheduled nothing.
        assertFalse(out.contains("Retrying in 30s"), out);
    }

    @Test void adminSlashCommandRepliesAndActsOthersAreRefused() throws Exception {
        discord("[commands]");
        // bob lacks the rights and gets a private refusal; alice's kick is queued, and the last
        // line waits until Alice has left the game.
        discord.run("slash bob kick player=Alice reason=out");
        assertTrue(discord("[reply to bob, ephemeral]").contains("You don't have permission to use this."));
        discord.run("slash alice kick player=Alice reason=out");
        assertTrue(discord("[reply to alice, ephemeral]").contains("Kick queued"));
        until(() -> Bukkit.getPlayerExact("Alice") == null ? "" : null);
    }

    @Test void linkFlowEndsInALinkedBalance() throws Exception {
        discord("[commands]");
        discord.run("slash alice link minecraft_username=Alice");
        assertTrue(discord("[reply to alice, ephemeral]").contains("Link started"));
        // The in-game /link reply carries a six-digit code, later typed into the modal.
        Matcher code = Pattern.compile("prompted: (\\d{6})").matcher(game.run("as Alice /link alice"));
        assertTrue(code.find());
        // The DM offers a button that opens the modal; submitting the code links the accounts,
        // storing alice's Discord id against Alice.
        assertTrue(discord("[DM alice] MegaBot:").contains("[button megaeco:link:openmodal"));
        discord.run("click alice megaeco:link:openmodal");
        assertTrue(discord("[modal to alice]").contains("megaeco:link:submit"));
        discord.run("modal alice megaeco:link:submit code=" + code.group(1));
        assertTrue(discord("[reply to alice, ephemeral]").contains("Accounts linked"));
        assertEquals(discord.id("alice"), plugin().getDataStore().getDiscordLink(Bukkit.getPlayerExact("Alice").getUniqueId()));
        discord.run("slash alice balance");
        assertTrue(discord("[reply to alice, ephemeral]").contains("Your linked balance is"));
        // A purchase of 4 cobblestone by the linked account sends a receipt embed by DM.
        discord.run("slash alice buy item=cobblestone amount=4");
        discord("[DM alice] MegaBot: [embed] 🛒 Shop Purchase Receipt");
    }

    @Test void paymentRequestIsPaidOnceAcceptedAndNotWhenDenied() throws Exception {
        discord("[commands]");
        game.run("join Bob");
        UUID alice = Bukkit.getPlayerExact("Alice").getUniqueId(), bob = Bukkit.getPlayerExact("Bob").getUniqueId();
        // Links are written straight into the data store, skipping the link flow.
        plugin().getDataStore().setDiscordLink(alice, discord.id("alice"));
        plugin().getDataStore().setDiscordLink(bob, discord.id("bob"));
        long a = plugin().getEconomy().getBalanceCents(alice), b = plugin().getEconomy().getBalanceCents(bob);
        discord.run("slash alice request player=Bob amount=25 note=pizza");
        assertTrue(discord("[reply to alice, ephemeral]").contains("Request sent"));
        Matcher id = Pattern.compile("megaeco:req:accept:(\\S+)").matcher(discord("[DM bob] MegaBot:"));
        assertTrue(id.find());
        discord.run("click bob megaeco:req:accept:" + id.group(1));
        assertTrue(discord("[reply to bob, ephemeral]").contains("Payment sent"));
        assertTrue(discord("[DM alice] MegaBot:").contains("Request paid"));
        // The amount of 25 is 2500 cents, moved from Bob to Alice once the request is accepted.
        assertEquals(a + 2500, plugin().getEconomy().getBalanceCents(alice));
        assertEquals(b - 2500, plugin().getEconomy().getBalanceCents(bob));
        discord.run("slash alice request player=Bob amount=10");
        // This time the request id is read from the deny button; denying leaves Bob at the balance
        // the first payment left.
        id = Pattern.compile("megaeco:req:deny:(\\S+)").matcher(discord("[DM bob] MegaBot:"));
        assertTrue(id.find());
        discord.run("click bob megaeco:req:deny:" + id.group(1));
        assertTrue(discord("[reply to bob, ephemeral]").contains("Request denied"));
        assertTrue(discord("[DM alice] MegaBot:").contains("Payment request denied"));
        assertEquals(b - 2500, plugin().getEconomy().getBalanceCents(bob));
    }

    @Test void joinsAndBansAreLoggedAsEmbeds() throws Exception {
        discord("[commands]");
        game.run("join Bob");
        assertTrue(discord("**Bob** joined the server").startsWith("[#logs] MegaBot: [embed]"));
        game.run("/ban Bob griefing");
        assertTrue(discord("griefing").startsWith("[#logs] MegaBot: [embed]"));
        game.run("/dimensionlock nether until 2099-01-01 00:00");
        assertTrue(discord("Dimension Locked").contains("**Nether** is now locked."));
        game.run("/dimensionlock nether off");
        discord("Dimension Unlocked");
        // After the unlock, no line with Dimension Locked is left on the API side.
        assertNull(discord.find("Dimension Locked"));
    }
}
