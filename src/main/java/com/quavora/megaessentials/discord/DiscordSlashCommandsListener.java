/*
 * Routes Discord slash commands from JDA to the plugin's economy, data store and the Bukkit
 * server, answering each handled command with an ephemeral embed. Economy commands first map the
 * caller's Discord id to a linked Minecraft UUID through the data store and stop with a "Not
 * linked" reply when there is none. Moderation commands pass an administrator check, then become
 * console command strings that are run later on the server thread through the scheduler. Options
 * are read through a helper that turns a missing option into an empty trimmed string, so handlers
 * test with isBlank instead of null.
 */
package com.quavora.megaessentials.discord;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.economy.EconomyService;
import com.quavora.megaessentials.economy.ShopItem;
import com.quavora.megaessentials.util.TextUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.ConsoleCommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps only the plugin handle and asks it for the economy, data store and Discord bridge on every
 * call.
 */
public final class DiscordSlashCommandsListener extends ListenerAdapter {
    private final MegaEssentialsLite plugin;

    public DiscordSlashCommandsListener(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        // Lower-casing with Locale.ROOT keeps the match independent of the JVM default locale,
        // where some languages change how the letter i is cased.
        String name = event.getName().toLowerCase(Locale.ROOT);
        switch (name) {
            case "link" -> handleLink(event);
            case "balance" -> handleBalance(event);
            case "pay" -> handlePay(event);
            case "request" -> handleRequest(event);
            case "shop" -> handleShop(event);
            case "buy" -> handleBuy(event);
            case "whois" -> handleWhois(event);
            // The admin check runs before any moderation handler. On denial requireAdmin has
            // already replied, so returning here sends nothing more.
            case "ban", "tempban", "unban", "kick", "mute", "unmute", "say", "tps" -> {
                if (!requireAdmin(event)) return;
                handleModeration(event, name);
            }
            // Command names not listed here are ignored, and no reply is sent for them.
            default -> {
            }
        }
    }

    /**
     * Passes only when the interaction has a guild Member holding ADMINISTRATOR. Outside a guild
     * getMember is null, so the command is refused there. A refusal sends its own ephemeral reply,
     * so callers just return on false.
     */
    private boolean requireAdmin(SlashCommandInteractionEvent event) {
        Member member = event.getMember();
        if (member != null && member.hasPermission(Permission.ADMINISTRATOR)) {
            return true;
        }
        event.reply("You don't have permission to use this.").setEphemeral(true).queue();
        return false;
    }

    /**
     * Repeats the names accepted by the admin case in onSlashCommandInteraction. A name added
     * there but not here would pass the check and then get no reply at all.
     */
    private void handleModeration(SlashCommandInteractionEvent event, String name) {
        switch (name) {
            case "ban" -> handleBan(event);
            case "tempban" -> handleTempBan(event);
            case "unban" -> handleUnban(event);
            case "kick" -> handleKick(event);
            case "mute" -> handleMute(event);
            case "unmute" -> handleUnmute(event);
            case "say" -> handleSay(event);
            case "tps" -> handleTps(event);
            default -> {
            }
        }
    }

    /**
     * Records the pending link with the Discord id, username, global name and server display name.
     * The display name falls back to the username when there is no Member. The reply tells the
     * user to finish the second step in-game with their Discord username.
     */
    private void handleLink(SlashCommandInteractionEvent event) {
        String mc = optString(event, "minecraft_username");
        plugin.getEconomy().createLinkRequest(
                event.getUser().getIdLong(),
                event.getUser().getName(),
                event.getUser().getGlobalName(),
                event.getMember() == null ? event.getUser().getName() : event.getMember().getEffectiveName(),
                mc
        );
        event.replyEmbeds(Embeds.info("Link started", "Your request was recorded for **" + mc + "**. Now join Minecraft and run `/link " + event.getUser().getName() + "` to receive your 6-digit code in DM."))
                .setEphemeral(true)
                .queue();
    }

    /**
     * Read-only lookup: it resolves the caller's linked UUID and shows that account's formatted
     * balance.
     */
    private void handleBalance(SlashCommandInteractionEvent event) {
        EconomyService economy = plugin.getEconomy();
        UUID uuid = plugin.getDataStore().getUuidByDiscordId(event.getUser().getIdLong());
        if (uuid == null) {
            event.replyEmbeds(Embeds.error("Not linked", "Link your account first with `/link <minecraft_username>` and `/link <discordusername>` in-game."))
                    .setEphemeral(true)
                    .queue();
            return;
        }
        event.replyEmbeds(Embeds.info("Balance", "Your linked balance is **" + economy.getFormattedBalance(uuid) + "**."))
                .setEphemeral(true)
                .queue();
    }

    /**
     * Checks run in a fixed order: sender linked, target found, amount positive. Only then is
     * money moved, so a failed check never touches balances.
     */
    private void handlePay(SlashCommandInteractionEvent event) {
        EconomyService economy = plugin.getEconomy();
        UUID senderUuid = plugin.getDataStore().getUuidByDiscordId(event.getUser().getIdLong());
        if (senderUuid == null) {
            event.replyEmbeds(Embeds.error("Not linked", "Link your account first.")).setEphemeral(true).queue();
            return;
        }
        OfflinePlayer target = economy.findOfflinePlayerByName(optString(event, "player"));
        if (target == null || target.getUniqueId() == null) {
            event.replyEmbeds(Embeds.error("Unknown player", "That Minecraft player couldn't be found.")).setEphemeral(true).queue();
            return;
        }
        long amount = EconomyService.parseAmountToCents(optString(event, "amount"));
        // Zero, negative, or whatever parseAmountToCents returns for unparsable text at or below
        // zero is rejected here.
        if (amount <= 0) {
            event.replyEmbeds(Embeds.error("Invalid amount", "Use a positive amount like `25` or `25.50`.")).setEphemeral(true).queue();
            return;
        }
        // Any false result from transfer is reported to the user as insufficient funds.
        boolean ok = economy.transfer(senderUuid, plugin.nameOf(senderUuid), target.getUniqueId(), target.getName(), amount, "Discord", "Discord pay");
        if (!ok) {
            event.replyEmbeds(Embeds.error("Payment failed", "You don't have enough money for that payment.")).setEphemeral(true).queue();
            return;
        }
        event.replyEmbeds(Embeds.success("Payment sent", "Sent **" + economy.formatCents(amount) + "** to **" + target.getName() + "**."))
                .setEphemeral(true)
                .queue();
    }

    /**
     * Same checks as pay, plus one more: the target must have a linked Discord account, because
     * the request is delivered to them by DM.
     */
    private void handleRequest(SlashCommandInteractionEvent event) {
        EconomyService economy = plugin.getEconomy();
        UUID requesterUuid = plugin.getDataStore().getUuidByDiscordId(event.getUser().getIdLong());
        if (requesterUuid == null) {
            event.replyEmbeds(Embeds.error("Not linked", "Link your account first.")).setEphemeral(true).queue();
            return;
        }
        OfflinePlayer target = economy.findOfflinePlayerByName(optString(event, "player"));
        if (target == null || target.getUniqueId() == null) {
            event.replyEmbeds(Embeds.error("Unknown player", "That Minecraft player couldn't be found.")).setEphemeral(true).queue();
            return;
        }
        long targetDiscordId = plugin.getDataStore().getDiscordId(target.getUniqueId());
        // A stored Discord id of zero or below is treated as no link.
        if (targetDiscordId <= 0L) {
            event.replyEmbeds(Embeds.error("Not linked", "That player has not linked their Discord account.")).setEphemeral(true).queue();
            return;
        }
        long amount = EconomyService.parseAmountToCents(optString(event, "amount"));
        if (amount <= 0) {
            event.replyEmbeds(Embeds.error("Invalid amount", "Use a positive amount like `25` or `25.50`.")).setEphemeral(true).queue();
            return;
        }
        String note = optString(event, "note");
        // The request is recorded before any DM is attempted, and its id goes into the DM so the
        // target can act on it.
        EconomyService.PaymentRequest request = economy.createPaymentRequest(requesterUuid, plugin.nameOf(requesterUuid), target.getUniqueId(), target.getName(), event.getUser().getIdLong(), targetDiscordId, amount, note);
        // With no Discord bridge the DM is skipped, but the request already exists and the caller
        // still gets the success reply.
        if (plugin.getDiscordBridge() != null) {
            plugin.getDiscordBridge().sendPaymentRequestDm(targetDiscordId, plugin.nameOf(requesterUuid), economy.formatCents(amount), note, request.id());
        }
        event.replyEmbeds(Embeds.success("Request sent", "A payment request for **" + economy.formatCents(amount) + "** was sent to **" + target.getName() + "**."))
                .setEphemeral(true)
                .queue();
    }

    private void handleShop(SlashCommandInteractionEvent event) {
        EconomyService economy = plugin.getEconomy();

        // The sales line is added only while sales are active; otherwise the header starts with
        // the categories.
        String saleHeader = economy.hasActiveSales()
                ? "Active sales: **" + economy.activeSaleNamesJoined() + "**\n"
                : "";

        // Only the first eight categories are shown, keeping the embed short.
        String categories = economy.shopCategories().stream()
                .limit(8)
                .map(ShopItem::prettyKey)
                .collect(Collectors.joining(", "));

        // At most fifteen items are listed. The total line below counts every item, so with 40
        // items the user sees 15 rows and "Total items: 40".
        String body = economy.shopItems().stream()
                .limit(15)
                .map(item -> {
                    String buy = price(economy.effectiveBuyPriceCents(item), item.buyEnabled());
                    String sell = price(economy.effectiveSellPriceCents(item), item.sellEnabled());
                    String stock = economy.stockSummaryCompact(item);
                    return "**" + item.key() + "** — Buy " + buy + " / Sell " + sell + " / Stock " + stock;
                })
                .collect(Collectors.joining("\n"));

        // An empty item list joins to an empty string, which is replaced with a readable notice.
        if (body.isBlank()) {
            body = "No shop items are configured.";
        }

        String header = saleHeader +
                "Categories: **" + categories + "**\n" +
                "Total items: **" + economy.formatWhole(economy.shopItems().size()) + "**\n\n";

        event.replyEmbeds(Embeds.info("Shop catalog", header + body)).setEphemeral(true).queue();
    }

    private void handleBuy(SlashCommandInteractionEvent event) {
        EconomyService economy = plugin.getEconomy();
        UUID uuid = plugin.getDataStore().getUuidByDiscordId(event.getUser().getIdLong());
        if (uuid == null) {
            event.replyEmbeds(Embeds.error("Not linked", "Link your account first.")).setEphemeral(true).queue();
            return;
        }
        ShopItem item = economy.findShopItem(optString(event, "item"));
        if (item == null) {
            event.replyEmbeds(Embeds.error("Unknown item", "That shop item isn't configured.")).setEphemeral(true).queue();
            return;
        }
        // A missing amount means 1, and values below 1 are raised to 1.
        int amount = event.getOption("amount") == null ? 1 : Math.max(1, (int) event.getOption("amount").getAsLong());
        EconomyService.PurchaseResult result = economy.buy(uuid, plugin.nameOf(uuid), item, amount, "Discord", true);
        // The economy's own message is shown for both success and failure; only the embed style
        // differs.
        event.replyEmbeds(result.success()
                ? Embeds.success("Purchase complete", result.message())
                : Embeds.error("Purchase failed", result.message())).setEphemeral(true).queue();
    }

    /**
     * Each optional detail is fetched in its own try block. A failing lookup leaves its default
     * ("Unknown", "None" or 0) and the reply is still sent.
     */
    private void handleWhois(SlashCommandInteractionEvent event) {
        String username = optString(event, "minecraft_username");
        var target = plugin.getEconomy().findOfflinePlayerByName(username);
        if (target == null || target.getUniqueId() == null) {
            event.replyEmbeds(Embeds.error("Unknown player", "That Minecraft player couldn't be found."))
                    .setEphemeral(true)
                    .queue();
            return;
        }

        String lastSeen = "Unknown";
        try {
            // An online player is shown as seen now rather than by the stored last-seen time.
            long last = target.isOnline() ? System.currentTimeMillis() : target.getLastSeen();
            lastSeen = DateTimeFormatter.ofPattern("MMM dd yyyy HH:mm")
                    .format(Instant.ofEpochMilli(last).atZone(ZoneId.systemDefault()));
        } catch (Throwable ignored) {}

        String ban = "None";
        try {
            var entry = Bukkit.getBanList(BanList.Type.NAME).getBanEntry(target.getName());
            if (entry != null) {
                // A ban with no expiration is shown as Permanent, and a missing or blank reason as
                // "Banned".
                String expiry = entry.getExpiration() == null ? "Permanent" : entry.getExpiration().toString();
                ban = (entry.getReason() == null || entry.getReason().isBlank() ? "Banned" : entry.getReason()) + " (" + expiry + ")";
            }
        } catch (Throwable ignored) {}

        String mute = "None";
        try {
            var mi = plugin.getDataStore().getMute(target.getUniqueId());
            if (mi != null) {
                // The mute end time is formatted in the server's default time zone, with the same
                // pattern as last seen.
                mute = mi.reason() + " (until " + DateTimeFormatter.ofPattern("MMM dd yyyy HH:mm")
                        .format(Instant.ofEpochMilli(mi.untilMillis()).atZone(ZoneId.systemDefault())) + ")";
            }
        } catch (Throwable ignored) {}

        int warns = 0;
        try {
            warns = plugin.getDataStore().getActiveWarnCount(target.getUniqueId());
        } catch (Throwable ignored) {}

        // The balance and home count are read outside the guarded blocks, unlike the fields above.
        event.replyEmbeds(DiscordEmbeds.whois(
                plugin,
                target.getName() == null ? username : target.getName(),
                target.isOnline(),
                lastSeen,
                plugin.getEconomy().getFormattedBalance(target.getUniqueId()),
                plugin.getDataStore().getHomeNames(target.getUniqueId()).size(),
                ban,
                mute,
                warns
        )).setEphemeral(true).queue();
    }

    /**
     * Shows "disabled" when the direction is switched off or the price is zero or negative;
     * otherwise it shows the formatted price.
     */
    private String price(long cents, boolean enabled) {
        return enabled && cents > 0 ? plugin.getEconomy().formatCents(cents) : "disabled";
    }

    /**
     * The broadcast is scheduled on the server thread, while the reply goes out right away, before
     * the broadcast has run.
     */
    private void handleSay(SlashCommandInteractionEvent event) {
        String msg = event.getOption("message").getAsString();
        Bukkit.getScheduler().runTask(plugin, () ->
                Bukkit.broadcastMessage(TextUtil.color("&b[Discord] &f" + msg))
        );
        event.replyEmbeds(Embeds.success("Broadcasted", "Sent your message to in-game chat."))
                .setEphemeral(true).queue();
    }

    /**
     * The server values are read inside a server-thread task, and the reply is sent from that task
     * once it runs. Index 0 to 2 of getTPS are the three rolling averages shown in that order.
     */
    private void handleTps(SlashCommandInteractionEvent event) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            double[] tps = Bukkit.getServer().getTPS();
            int online = Bukkit.getOnlinePlayers().size();
            int max = Bukkit.getMaxPlayers();

            String body = "**Online:** " + online + "/" + max + "\n"
                    + "**TPS:** " + formatTps(tps[0]) + " / " + formatTps(tps[1]) + " / " + formatTps(tps[2]);

            event.replyEmbeds(Embeds.info("Server Status", body)).setEphemeral(true).queue();
        });
    }

    /**
     * The reason is appended only when given. The reply says "queued" because dispatch only
     * schedules the command, so its outcome is not known here.
     */
    private void handleKick(SlashCommandInteractionEvent event) {
        String player = optString(event, "player");
        String reason = optString(event, "reason");
        String cmd = reason.isBlank() ? "kick " + player : "kick " + player + " " + reason;
        dispatch(cmd);
        event.replyEmbeds(Embeds.success("Kick queued", "Attempted to kick **" + player + "**." + (reason.isBlank() ? "" : "\n**Reason:** " + reason)))
                .setEphemeral(true).queue();
    }

    private void handleBan(SlashCommandInteractionEvent event) {
        String player = optString(event, "player");
        String reason = optString(event, "reason");
        String cmd = reason.isBlank() ? "ban " + player : "ban " + player + " " + reason;
        dispatch(cmd);
        event.replyEmbeds(Embeds.success("Ban queued", "Attempted to ban **" + player + "**." + (reason.isBlank() ? "" : "\n**Reason:** " + reason)))
                .setEphemeral(true).queue();
    }

    private void handleTempBan(SlashCommandInteractionEvent event) {
        String player = optString(event, "player");
        String duration = optString(event, "duration");
        String reason = optString(event, "reason");
        // The duration is passed verbatim. If both duration and reason are blank, "tempban Steve "
        // is trimmed by dispatch to "tempban Steve".
        String cmd = reason.isBlank() ? "tempban " + player + " " + duration : "tempban " + player + " " + duration + " " + reason;
        dispatch(cmd);
        String body = "Attempted to temp-ban **" + player + "** for **" + duration + "**." + (reason.isBlank() ? "" : "\n**Reason:** " + reason);
        event.replyEmbeds(Embeds.success("Temp-ban queued", body)).setEphemeral(true).queue();
    }

    private void handleUnban(SlashCommandInteractionEvent event) {
        String player = optString(event, "player");
        dispatch("unban " + player);
        event.replyEmbeds(Embeds.success("Unban queued", "Attempted to unban **" + player + "**.")).setEphemeral(true).queue();
    }

    private void handleMute(SlashCommandInteractionEvent event) {
        String player = optString(event, "player");
        String reason = optString(event, "reason");
        // A missing option means 0, and the value is clamped to the range 0 to Integer.MAX_VALUE.
        // A value of 0 leaves out the duration token, so Steve, 30, "spam" gives "mute Steve 30
        // spam", and Steve, 0, "spam" gives "mute Steve spam".
        long minutes = event.getOption("minutes") == null ? 0 : event.getOption("minutes").getAsLong();
        if (minutes < 0) minutes = 0;
        if (minutes > Integer.MAX_VALUE) minutes = Integer.MAX_VALUE;

        StringBuilder cmd = new StringBuilder("mute ").append(player);
        if (minutes > 0) cmd.append(' ').append(minutes);
        if (!reason.isBlank()) cmd.append(' ').append(reason);
        dispatch(cmd.toString());

        StringBuilder body = new StringBuilder("Attempted to mute **").append(player).append("**.");
        if (minutes > 0) body.append("\n**Duration:** ").append(minutes).append("m");
        if (!reason.isBlank()) body.append("\n**Reason:** ").append(reason);
        event.replyEmbeds(Embeds.success("Mute queued", body.toString())).setEphemeral(true).queue();
    }

    private void handleUnmute(SlashCommandInteractionEvent event) {
        String player = optString(event, "player");
        dispatch("unmute " + player);
        event.replyEmbeds(Embeds.success("Unmute queued", "Attempted to unmute **" + player + "**.")).setEphemeral(true).queue();
    }

    /**
     * Returns an empty string for a missing option or a null value, and trims everything else, so
     * handlers can rely on a non-null result.
     */
    private String optString(SlashCommandInteractionEvent event, String option) {
        if (event.getOption(option) == null) return "";
        String v = event.getOption(option).getAsString();
        return v == null ? "" : v.trim();
    }

    /**
     * Blank commands are dropped. The rest run as the console on the server thread, because Bukkit
     * command dispatch must not happen on the JDA event thread.
     */
    private void dispatch(String rawCommand) {
        String cmd = rawCommand == null ? "" : rawCommand.trim();
        if (cmd.isEmpty()) return;
        ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(console, cmd));
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the server locale; 19.987 becomes
     * "19.99".
     */
    private String formatTps(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
