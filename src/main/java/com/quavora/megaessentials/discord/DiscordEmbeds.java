/*
 * Builds the Discord messages that report in-game events, mostly as JDA MessageEmbed objects and
 * in two cases as plain chat strings. Most builders create a fresh EmbedBuilder, set a title, a
 * color, the current time and the shared footer from brand(), and add fields with fallback text
 * for null or blank inputs. They then return the built embed. Several public methods are only
 * aliases that delegate to another builder. The class keeps no state; it reads the server name,
 * maintenance and economy formatters and config from the plugin passed in, and live player counts
 * from Bukkit.
 */
package com.quavora.megaessentials.discord;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.maintenance.MaintenanceState;
import com.quavora.megaessentials.maintenance.PendingMaintenance;

import java.awt.Color;
import java.time.Instant;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class DiscordEmbeds {
    /**
     * The private constructor blocks instantiation, so the class serves only as a holder of static
     * factory methods.
     */
    private DiscordEmbeds() {}

    /**
     * Joins the plugin name, server display name and version into the footer used by every embed,
     * e.g. name "MyPlugin", server "Lobby", version "1.2" gives "MyPlugin • Lobby • v1.2".
     */
    private static String brand(MegaEssentialsLite plugin) {
        String name = plugin.getDescription().getName();
        String ver = plugin.getDescription().getVersion();
        String server = plugin.getServerDisplayName();
        return name + " • " + server + " • v" + ver;
    }

    public static MessageEmbed moderation(MegaEssentialsLite plugin, String action, String staff, String target, String reason) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle("🛡️ Moderation Action — " + action);
        eb.setTimestamp(Instant.now());
        eb.setFooter(brand(plugin), null);
        eb.setColor(new Color(235, 87, 87));

        // Null staff or target names show "Unknown", while a reason that is null or only
        // whitespace shows "No reason provided".
        eb.addField("Staff", staff == null ? "Unknown" : staff, true);
        eb.addField("Target", target == null ? "Unknown" : target, true);
        eb.addField("Reason", reason == null || reason.isBlank() ? "No reason provided" : reason, false);

        return eb.build();
    }

    public static MessageEmbed maintenance(MegaEssentialsLite plugin, MaintenanceState state, boolean started, boolean automatic) {
    EmbedBuilder eb = new EmbedBuilder();
    // A null state counts as world scope, so the title still renders ("World Maintenance ...") but
    // the field block below is skipped.
    boolean server = state != null && state.isServer();

    eb.setTitle(started
        ? (server ? "🛠️ Server Maintenance Started" : "🛠️ World Maintenance Started")
        : (server ? "✅ Server Maintenance Ended" : "✅ World Maintenance Ended")
    );

    eb.setColor(started ? new Color(243, 156, 18) : new Color(46, 204, 113));
    eb.setTimestamp(Instant.now());
    eb.setFooter(brand(plugin), null);

    if (state != null) {
        // For server scope the field is labelled "Scope" with the fixed value "Server"; for world
        // scope it is labelled "World" and shows the state's target.
        eb.addField(server ? "Scope" : "World", server ? "Server" : state.target(), true);
        eb.addField("Status", started ? "Active" : "Ended", true);

        if (state.reason() != null && !state.reason().isBlank()) {
        eb.addField("Reason", state.reason(), false);
        }

        // Timing text depends on the maintenance manager; without one the field reads "Unknown"
        // instead of a formatted remaining time.
        String timeLeft = plugin.getMaintenance() == null
            ? "Unknown"
            : plugin.getMaintenance().formatTimeLeft(state);

        eb.addField("Timing", timeLeft, true);

        // A null or blank updatedBy is attributed to "Console".
        eb.addField(
            "Updated By",
            state.updatedBy() != null && !state.updatedBy().isBlank()
                ? state.updatedBy()
                : "Console",
            true
        );
    }

    // The automatic-end note is added whenever automatic is true, independent of started, so
    // callers choose a sensible combination.
    if (automatic) {
        eb.setDescription("This maintenance window ended automatically because its timer expired.");
    }

    return eb.build();
    }

    public static MessageEmbed maintenanceScheduled(MegaEssentialsLite plugin, PendingMaintenance pending, boolean cancelled, boolean reminder, long secondsUntilStart) {
        EmbedBuilder eb = new EmbedBuilder();
        boolean server = pending != null && pending.isServer();

        // Cancelled takes precedence over reminder, e.g. cancelled=true and reminder=true yields
        // the green "Cancelled" title; only when both are false is it the "Scheduled"
        // announcement.
        if (cancelled) {
            eb.setTitle(server ? "🟢 Scheduled Server Maintenance Cancelled" : "🟢 Scheduled World Maintenance Cancelled");
            eb.setColor(new Color(46, 204, 113));
        } else if (reminder) {
            eb.setTitle(server ? "⏳ Server Maintenance Starts Soon" : "⏳ World Maintenance Starts Soon");
            eb.setColor(new Color(241, 196, 15));
        } else {
            eb.setTitle(server ? "📢 Server Maintenance Scheduled" : "📢 World Maintenance Scheduled");
            eb.setColor(new Color(243, 156, 18));
        }

        eb.setTimestamp(Instant.now());
        eb.setFooter(brand(plugin), null);

        if (pending != null) {
            eb.addField(server ? "Scope" : "World", server ? "Server" : pending.target(), true);
            // Negative seconds are clamped to 0 and converted to milliseconds for formatDuration,
            // e.g. 90 becomes 90000 ms; without a maintenance manager the raw seconds are printed
            // with an "s" suffix, e.g. "90s".
            eb.addField("Starts In", plugin.getMaintenance() == null ? (secondsUntilStart + "s") : plugin.getMaintenance().formatDuration(Math.max(0L, secondsUntilStart) * 1000L), true);
            eb.addField("Estimated Duration", plugin.getMaintenance() == null ? "Unknown" : plugin.getMaintenance().formatDuration(pending.durationMs()), true);

            if (pending.reason() != null && !pending.reason().isBlank()) {
                eb.addField("Reason", pending.reason(), false);
            }

            // A null or blank scheduler name is attributed to "Console".
            eb.addField("Scheduled By", pending.scheduledBy() != null && !pending.scheduledBy().isBlank() ? pending.scheduledBy() : "Console", true);
        }

        // The description follows the same cancelled, reminder, scheduled precedence as the title
        // above.
        if (cancelled) {
            eb.setDescription("The scheduled maintenance warning has been cancelled before it started.");
        } else if (reminder) {
            eb.setDescription("Reminder: maintenance will begin soon.");
        } else {
            eb.setDescription("A maintenance window has been scheduled and players have been warned in advance.");
        }

        return eb.build();
    }

    public static MessageEmbed playerJoin(MegaEssentialsLite plugin, Player p) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle("✅ Player Joined the Server");
        eb.setColor(new Color(46, 204, 113));
        eb.setTimestamp(Instant.now());
        eb.setFooter(brand(plugin), null);

        eb.setDescription("**" + p.getName() + "** joined the server.");
        // Reports the online count as Bukkit returns it at the moment the embed is built.
        eb.addField("Online", String.valueOf(Bukkit.getOnlinePlayers().size()), true);
        return eb.build();
    }

    public static MessageEmbed playerQuit(MegaEssentialsLite plugin, Player p) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle("🚪 Player Left the Server");
        eb.setColor(new Color(149, 165, 166));
        eb.setTimestamp(Instant.now());
        eb.setFooter(brand(plugin), null);

        eb.setDescription("**" + p.getName() + "** left the server.");
        // Subtracts one on the assumption that the leaving player is still in the online list when
        // this runs; Math.max keeps the count at 0 if the list is already empty.
        eb.addField("Online", String.valueOf(Math.max(0, Bukkit.getOnlinePlayers().size() - 1)), true);
        return eb.build();
    }

    public static MessageEmbed lockAnnouncement(MegaEssentialsLite plugin, String dimension, String until) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle("🔒 Dimension Locked");
        eb.setColor(new Color(243, 156, 18));
        eb.setTimestamp(Instant.now());
        eb.setFooter(brand(plugin), null);

        // The unlock line is appended only when until has text, e.g. "nether" and "10m" give
        // "**nether** is now locked.\nUnlocks: **10m**".
        String body = "**" + dimension + "** is now locked."
                + (until == null || until.isBlank() ? "" : ("\nUnlocks: **" + until + "**"));
        eb.setDescription(body);
        return eb.build();
    }

    public static MessageEmbed dimensionLock(MegaEssentialsLite plugin, String dimension, String until) {
        return lockAnnouncement(plugin, dimension, until);
    }

    public static MessageEmbed unlockAnnouncement(MegaEssentialsLite plugin, String dimension) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle("🔓 Dimension Unlocked");
        eb.setColor(new Color(46, 204, 113));
        eb.setTimestamp(Instant.now());
        eb.setFooter(brand(plugin), null);

        eb.setDescription("**" + dimension + "** is now unlocked.");
        return eb.build();
    }

    public static MessageEmbed dimensionUnlock(MegaEssentialsLite plugin, String dimension) {
        return unlockAnnouncement(plugin, dimension);
    }

    public static MessageEmbed chat(MegaEssentialsLite plugin, Player p, String message) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle("💬 Minecraft Chat");
        eb.setColor(new Color(52, 152, 219));
        eb.setTimestamp(Instant.now());
        eb.setFooter(brand(plugin), null);

        eb.addField("Player", p.getName(), true);
        // A null message yields an empty description rather than failing.
        eb.setDescription(message == null ? "" : message);
        return eb.build();
    }

    public static MessageEmbed minecraftChat(MegaEssentialsLite plugin, Player p, String message) {
        return chat(plugin, p, message);
    }

    public static MessageEmbed command(MegaEssentialsLite plugin, Player p, String cmd) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle("⌨️ Command Used");
        eb.setColor(new Color(155, 89, 182));
        eb.setTimestamp(Instant.now());
        eb.setFooter(brand(plugin), null);

        eb.addField("Player", p.getName(), true);
        // Wraps the command in backticks so Discord shows it as inline code; a null command leaves
        // an empty pair of backticks.
        eb.setDescription("`" + (cmd == null ? "" : cmd) + "`");
        return eb.build();
    }

    public static MessageEmbed achievement(MegaEssentialsLite plugin, Player p, String title) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle("🏆 Achievement");
        eb.setColor(new Color(241, 196, 15));
        eb.setTimestamp(Instant.now());
        eb.setFooter(brand(plugin), null);

        eb.addField("Player", p.getName(), true);
        eb.setDescription(title == null ? "" : title);
        return eb.build();
    }

    public static MessageEmbed death(MegaEssentialsLite plugin, Player p, String world, int x, int y, int z) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle("💀 Death");
        eb.setColor(new Color(231, 76, 60));
        eb.setTimestamp(Instant.now());
        eb.setFooter(brand(plugin), null);

        eb.addField("Player", p.getName(), true);
        eb.addField("World", world == null ? "" : world, true);
        // Coordinates go into the description in bold, e.g. 10, 64, -20 gives "Location: **10, 64,
        // -20**".
        eb.setDescription("Location: **" + x + ", " + y + ", " + z + "**");
        return eb.build();
    }

    public static MessageEmbed serverStatus(MegaEssentialsLite plugin, boolean online) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle(online ? "🟢 Server Started" : "🔴 Server Offline");
        eb.setColor(online ? new Color(46, 204, 113) : new Color(231, 76, 60));
        eb.setTimestamp(Instant.now());
        eb.setFooter(brand(plugin), null);
        // The description comes from the embed variant of the status template, so it can be
        // overridden in config.
        eb.setDescription(serverStatusTemplate(plugin, online, true));
        eb.addField("Players", Bukkit.getOnlinePlayers().size() + "/" + Bukkit.getMaxPlayers(), true);
        eb.addField("State", online ? "Online" : "Offline", true);
        return eb.build();
    }

    public static MessageEmbed chatRelay(MegaEssentialsLite plugin, Player p, String message) {
        // Goes through minecraftChat, which in turn calls chat, so all three names produce the
        // same embed.
        return minecraftChat(plugin, p, message);
    }

    public static String minecraftChatPlain(MegaEssentialsLite plugin, Player p, String message) {
        // A null player is shown as "Server", so this plain form can also relay messages that have
        // no sender.
        String name = p != null ? p.getName() : "Server";
        String msg = message == null ? "" : message;
        // A zero-width space after "@" stops Discord from treating the text as an @everyone or
        // @here mention, and line breaks become spaces so the relay stays on one line.
        msg = msg.replace("@everyone", "@\u200beveryone").replace("@here", "@\u200bhere")
                .replace('\n', ' ').replace('\r', ' ');
        // Messages over 1900 characters are cut to 1900 and given "...", which leaves room for the
        // prefix and name under Discord's 2000-character message limit.
        if (msg.length() > 1900) {
            msg = msg.substring(0, 1900) + "...";
        }
        return "\uD83D\uDFE9 **" + name + "**: " + msg;
    }

    public static String serverStatusPlain(MegaEssentialsLite plugin, boolean online) {
        return serverStatusTemplate(plugin, online, false);
    }

    /**
     * The embed and online flags pick one of four config keys and a matching built-in fallback
     * template.
     */
    private static String serverStatusTemplate(MegaEssentialsLite plugin, boolean online, boolean embed) {
        String key = embed
                ? (online ? "discord.status-messages.startup-embed" : "discord.status-messages.shutdown-embed")
                : (online ? "discord.status-messages.startup-chat" : "discord.status-messages.shutdown-chat");
        String fallback = embed
                ? (online ? "**{server}** is online and ready for players." : "**{server}** is going offline now. Restart or shutdown in progress.")
                : (online ? "\uD83D\uDFE2 **Server online** (`{server}`) \u2014 ready for players." : "\uD83D\uDD34 **Server offline** (`{server}`) \u2014 restart or shutdown in progress.");
        // The fallback is used both when no plugin is given and when the config has no value for
        // the key.
        String template = plugin == null ? fallback : plugin.getConfig().getString(key, fallback);
        String server = plugin == null ? Bukkit.getServer().getName() : plugin.getServerDisplayName();
        // A null or blank name is replaced with "Minecraft Server" so the {server} placeholder
        // never renders empty.
        if (server == null || server.isBlank()) {
            server = "Minecraft Server";
        }

        // Replaces the four known placeholders and leaves any others untouched, e.g. "{server} has
        // {online_players}/{max_players}" with "Lobby", 3 online and 20 max gives "Lobby has
        // 3/20".
        return template
                .replace("{server}", server)
                .replace("{online_players}", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("{max_players}", String.valueOf(Bukkit.getMaxPlayers()))
                .replace("{state}", online ? "online" : "offline");
    }

    public static MessageEmbed shopReceipt(MegaEssentialsLite plugin, boolean buy, String itemName, int qty,
                                          long unitCents, long totalCents, long newBalanceCents, String saleApplied) {

        EmbedBuilder eb = new EmbedBuilder();
        // The buy flag picks both the title and the color, green for purchases and yellow for
        // sales.
        eb.setTitle(buy ? "🛒 Shop Purchase Receipt" : "💰 Shop Sale Receipt");
        eb.setColor(buy ? new Color(46, 204, 113) : new Color(241, 196, 15));
        eb.setTimestamp(Instant.now());
        eb.setFooter(brand(plugin), null);

        eb.addField("Item", itemName == null || itemName.isBlank() ? "Unknown" : itemName, true);
        eb.addField("Qty", String.valueOf(qty), true);
        // Amounts are held in cents and formatted by the plugin's economy, so this builder needs
        // getEconomy() to return a value.
        eb.addField("Unit Price", plugin.getEconomy().formatCents(unitCents), true);
        eb.addField("Total", plugin.getEconomy().formatCents(totalCents), true);
        eb.addField("Balance After Trade", plugin.getEconomy().formatCents(newBalanceCents), true);

        // A null or blank sale description shows "None" in a full-width field.
        eb.addField("Sale Applied", saleApplied == null || saleApplied.isBlank() ? "None" : saleApplied, false);

        return eb.build();
    }

    public static MessageEmbed whois(MegaEssentialsLite plugin, String username, boolean online,
                                     String lastSeen, String balance, int homes,
                                     String ban, String mute, int warns) {

        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle("🔎 Minecraft Whois — " + username);
        // Online players get a green accent, offline players grey.
        eb.setColor(online ? new Color(46, 204, 113) : new Color(149, 165, 166));
        eb.setTimestamp(Instant.now());
        eb.setFooter(brand(plugin), null);

        eb.addField("Status", online ? "Online" : "Offline", true);
        eb.addField("Last Seen", lastSeen == null || lastSeen.isBlank() ? "Unknown" : lastSeen, true);
        // A missing balance falls back to the literal "$0.00" and does not go through the economy
        // formatter.
        eb.addField("Balance", balance == null || balance.isBlank() ? "$0.00" : balance, true);
        eb.addField("Homes", String.valueOf(homes), true);

        // Ban and mute details use full-width fields, and a null or blank value shows "None".
        eb.addField("Ban", ban == null || ban.isBlank() ? "None" : ban, false);
        eb.addField("Mute", mute == null || mute.isBlank() ? "None" : mute, false);

        eb.addField("Warnings", String.valueOf(warns), true);

        return eb.build();
    }
}
