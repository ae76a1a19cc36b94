/*
 * Routes a fixed set of chat commands to handlers and supplies their tab completions. The commands
 * cover shop selling, balance ranking, transaction history, reports, warnings, freezing, ignore
 * and messaging toggles, teleports, item editing, movement speed, inventory snapshots, player
 * lookups and shop administration. handle matches an already lower-cased command name against
 * lower-case literals and calls one private handler. Each handler checks the sender and arguments,
 * then works through the plugin's EconomyService, DataStore, shared runtime sets, config and
 * optional Discord hook. Replies go through msg, which adds the configured prefix. The handler
 * keeps its own short-lived state: pending sell-all confirmations, a per-page balance ranking
 * cache and a dashboard cache, each lasting 30 seconds.
 */
package com.quavora.megaessentials.commands;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.data.DataStore;
import com.quavora.megaessentials.economy.EconomyService;
import com.quavora.megaessentials.economy.ShopItem;
import com.quavora.megaessentials.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Keeps all of its own state in plain HashMaps and one field with no locking; every read and write
 * of them happens inside the command and tab-complete methods below.
 */
public final class ExtraCommandHandler {
    private final MegaEssentialsLite plugin;
    /**
     * Holds the sell-all preview of each player who must still type /sell confirm. It is always
     * written and removed together with pendingSellAllExpires, so both maps share the same keys
     * after any handler returns. An entry leaves only on confirm or cancel, or is replaced by a
     * newer preview.
     */
    private final Map<UUID, EconomyService.SellAllResult> pendingSellAll = new HashMap<>();
    /**
     * Wall-clock expiry in epoch milliseconds for each pending sell-all. It is compared against
     * System.currentTimeMillis() in the confirm branch of cmdSell.
     */
    private final Map<UUID, Long> pendingSellAllExpires = new HashMap<>();
    /**
     * Rendered ranking pages keyed by the page number as a decimal string, for example "2". An
     * expired entry stays in the map until that page is requested again and rebuilt.
     */
    private final Map<String, BaltopCache> baltopCache = new HashMap<>();
    /**
     * Null until the first dashboard request. It is one cache shared by every sender, so all
     * viewers within the same 30 seconds see identical figures.
     */
    private EcoAdminCache ecoAdminCache;

    public ExtraCommandHandler(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false only for names with no case here, or when cmdTrade reports failure; every
     * other handler replies itself and returns true, including on bad input. The caller must pass
     * the name in lower case, because matching is exact against lower-case labels and aliases such
     * as moneytop and richlist.
     */
    public boolean handle(String lower, CommandSender sender, String[] args) {
        return switch (lower) {
            case "trade" -> cmdTrade(sender, args);
            case "sell" -> cmdSell(sender, args);
            case "baltop", "moneytop", "richlist" -> cmdBaltop(sender, args);
            case "ecohist" -> cmdEcohist(sender, args);
            case "report" -> cmdReport(sender, args);
            case "reports" -> cmdReports(sender, args);
            case "warn" -> cmdWarn(sender, args);
            case "warns" -> cmdWarns(sender, args);
            case "delwarn" -> cmdDelwarn(sender, args);
            case "freeze" -> cmdFreeze(sender, args);
            case "ignore" -> cmdIgnore(sender, args);
            case "ignorelist" -> cmdIgnoreList(sender);
            case "msgtoggle" -> cmdMsgtoggle(sender);
            case "socialspy" -> cmdSocialspy(sender);
            case "helpme" -> cmdHelpme(sender, args);
            case "sudo" -> cmdSudo(sender, args);
            case "spy" -> cmdSpy(sender);
            case "tppos" -> cmdTppos(sender, args);
            case "tpworld" -> cmdTpworld(sender, args);
            case "hat" -> cmdHat(sender);
            case "skull" -> cmdSkull(sender, args);
            case "itemname" -> cmdItemname(sender, args);
            case "itemlore" -> cmdItemlore(sender, args);
            case "speed" -> cmdSpeed(sender, args);
            case "invsave" -> cmdInvsave(sender, args);
            case "invload" -> cmdInvload(sender, args);
            case "invsaves" -> cmdInvsaves(sender);
            case "seen" -> cmdSeen(sender, args);
            case "playtime" -> cmdPlaytime(sender, args);
            case "shopset" -> cmdShopset(sender, args);
            case "shophistory" -> cmdShophistory(sender, args);
            case "ecoadmin" -> cmdEcoadmin(sender, args);
            default -> false;
        };
    }

    /**
     * args.length is the position of the argument being typed, so the branches below key on it.
     * Completion uses the last argument, lower-cased, as a prefix; when args is empty the prefix
     * is empty and every candidate matches.
     */
    public List<String> tabComplete(String lower, CommandSender sender, String[] args) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        // Case-insensitive prefix filter that also drops null entries. For example, with the
        // prefix "re", the reports options "list" and "resolve" narrow to "resolve".
        Function<List<String>, List<String>> filter = list -> {
            List<String> out = new ArrayList<>();
            for (String s : list) {
                if (s == null) continue;
                if (s.toLowerCase(Locale.ROOT).startsWith(last)) out.add(s);
            }
            return out;
        };

        // For these commands the first argument is a player name, so it is completed from the
        // runtime's cached online names rather than from a fresh Bukkit query.
        if (Set.of("trade", "report", "warn", "seen", "playtime", "ignore", "sudo", "freeze", "pay", "ecohist", "skull").contains(lower)
                && args.length == 1) {
            return filter.apply(new ArrayList<>(plugin.getRuntime().onlinePlayerNames));
        }
        if (lower.equals("reports") && args.length == 1) {
            return filter.apply(List.of("list", "resolve"));
        }
        // The second argument of /reports resolve is completed from the open report ids in the
        // data store, turned into strings so the shared prefix filter can handle them.
        if (lower.equals("reports") && args.length == 2 && args[0].equalsIgnoreCase("resolve")) {
            List<String> ids = plugin.getDataStore().getOpenReportIds().stream().map(String::valueOf).toList();
            return filter.apply(ids);
        }
        if (lower.equals("sell") && args.length == 1) {
            return filter.apply(List.of("hand", "all", "inventory", "confirm", "cancel"));
        }
        // The second argument is an item key for every shopset action except reload. The third
        // depends on the action: price takes buy or sell, stock takes add or reset.
        if (lower.equals("shopset")) {
            if (args.length == 1) return filter.apply(List.of("price", "stock", "disable", "enable", "reload"));
            if (args.length == 2 && !args[0].equalsIgnoreCase("reload")) {
                return filter.apply(plugin.getEconomy().shopItems().stream().map(ShopItem::key).toList());
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("price")) return filter.apply(List.of("buy", "sell"));
            if (args.length == 3 && args[0].equalsIgnoreCase("stock")) return filter.apply(List.of("add", "reset"));
        }
        if (lower.equals("shophistory") && args.length == 1) {
            return filter.apply(plugin.getEconomy().shopItems().stream().map(ShopItem::key).toList());
        }
        if (lower.equals("ecoadmin") && args.length == 1) {
            return filter.apply(List.of("top-sellers"));
        }
        // The fourth /tppos argument is where cmdTpworld-style world names fit after x, y and z.
        // This branch only runs for player senders.
        if (lower.equals("tppos") && args.length == 4 && sender instanceof Player p) {
            return filter.apply(Bukkit.getWorlds().stream().map(WorldInfo::getName).toList());
        }
        if (lower.equals("tpworld") && args.length == 1) {
            return filter.apply(Bukkit.getWorlds().stream().map(WorldInfo::getName).toList());
        }
        if (lower.equals("tpworld") && args.length == 2) {
            return filter.apply(new ArrayList<>(plugin.getRuntime().onlinePlayerNames));
        }
        if (lower.equals("speed")) {
            if (args.length == 1) return filter.apply(List.of("walk", "fly"));
            // These level choices match the 0 to 10 range that cmdSpeed clamps to.
            if (args.length == 2) return filter.apply(List.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"));
            if (args.length == 3) return filter.apply(new ArrayList<>(plugin.getRuntime().onlinePlayerNames));
        }
        // Suggests only the sender's own snapshot names, the same set that cmdInvload can read for
        // that player.
        if (lower.equals("invload") && sender instanceof Player p && args.length == 1) {
            return filter.apply(plugin.getDataStore().listInventorySnapshots(p.getUniqueId()).stream().map(DataStore.InventorySnapshotRecord::name).toList());
        }
        if (lower.equals("itemlore") && args.length == 1) {
            return filter.apply(List.of("add", "set", "remove", "clear"));
        }
        if (lower.equals("shopset") && args.length == 2) {
            return filter.apply(plugin.getEconomy().shopItems().stream().map(ShopItem::key).toList());
        }
        return Collections.emptyList();
    }

    /**
     * Returns false when the plugin has no trade manager, so handle reports the command as
     * unhandled instead of replying.
     */
    private boolean cmdTrade(CommandSender sender, String[] args) {
        return plugin.getTradeManager() != null && plugin.getTradeManager().handleCommand(sender, args);
    }

    /**
     * Lets a player sell the held item or the whole inventory. A whole-inventory sale whose
     * previewed revenue reaches the configured threshold is held back until /sell confirm arrives
     * within 30 seconds.
     */
    private boolean cmdSell(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        EconomyService eco = plugin.getEconomy();
        if (eco == null || !eco.isShopEnabled()) {
            msg(sender, "&cThe shop is currently disabled.");
            return true;
        }
        if (args.length == 0) {
            msg(sender, "&cUsage: /sell <hand|all|inventory|confirm|cancel>");
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "hand" -> {
                ItemStack hand = player.getInventory().getItemInMainHand();
                // Both the null check and the air check lead to the same refusal, so an empty hand
                // never reaches the shop lookup.
                if (hand == null || hand.getType().isAir()) {
                    msg(sender, "&cHold an item first.");
                    return true;
                }
                // The item is looked up by its Material enum name, so the shop must know the held
                // type under that name, and selling must be enabled for it.
                ShopItem item = eco.findShopItem(hand.getType().name());
                if (item == null || !item.sellEnabled()) {
                    msg(sender, "&cThat item cannot be sold.");
                    return true;
                }
                // Without a second argument, the quantity is the whole held stack.
                int qty = hand.getAmount();
                if (args.length >= 2) {
                    try {
                        // A given quantity is raised to at least 1, so "-5" and "0" both mean 1.
                        // Text that is not a whole number ends the command with an error.
                        qty = Math.max(1, Integer.parseInt(args[1]));
                    } catch (Exception ex) {
                        msg(sender, "&cQuantity must be a number.");
                        return true;
                    }
                }
                // Sells in whole units of the shop item's stack size, at least one.
                int multiplier = Math.max(1, qty / Math.max(1, item.stackAmount()));
                // Worked example: with a shop stack size of 16, a quantity of 40 gives 40 / 16 = 2
                // units, that is 32 items, and a quantity of 10 gives 0, which is raised to 1
                // unit. The seller's own name is passed as the actor of the sale.
                EconomyService.PurchaseResult result = eco.sell(player, item, multiplier, player.getName());
                msg(sender, (result.success() ? "&a" : "&c") + result.message());
                return true;
            }
            case "all", "inventory" -> {
                // The previewed revenue decides the path. At or above the threshold from
                // economy.sell-all-confirm-threshold, which defaults to "50.00" and is converted
                // by parseAmountToCents, the preview is parked for confirmation. Below it,
                // processSellAll runs at once.
                EconomyService.SellAllResult preview = eco.processSellAllPreview(player);
                long threshold = EconomyService.parseAmountToCents(plugin.getConfig().getString("economy.sell-all-confirm-threshold", "50.00"));
                if (preview.totalRevenueCents() >= threshold) {
                    pendingSellAll.put(player.getUniqueId(), preview);
                    // The expiry is 30000 ms, that is 30 seconds, matching the time given in the
                    // prompt below.
                    pendingSellAllExpires.put(player.getUniqueId(), System.currentTimeMillis() + 30000L);
                    msg(sender, "&6Sell-all preview: &f" + preview.totalItems() + " items &7for &a" + eco.formatCents(preview.totalRevenueCents()));
                    msg(sender, "&7Type &f/sell confirm &7within 30s to continue, or &f/sell cancel&7.");
                } else {
                    sendSellAllResult(player, eco.processSellAll(player));
                }
                return true;
            }
            case "confirm" -> {
                // Both entries are removed before they are checked, so each confirm is single-use,
                // and an expired request is also cleared. The stored preview only shows that a
                // request exists. The sale and the reported totals come from this new
                // processSellAll call on the current inventory.
                EconomyService.SellAllResult preview = pendingSellAll.remove(player.getUniqueId());
                Long exp = pendingSellAllExpires.remove(player.getUniqueId());
                if (preview == null || exp == null || exp < System.currentTimeMillis()) {
                    msg(sender, "&cNo pending sell-all confirmation.");
                    return true;
                }
                EconomyService.SellAllResult result = eco.processSellAll(player);
                sendSellAllResult(player, result);
                return true;
            }
            case "cancel" -> {
                // Cancel succeeds silently even when nothing was pending, because removing a
                // missing key does nothing.
                pendingSellAll.remove(player.getUniqueId());
                pendingSellAllExpires.remove(player.getUniqueId());
                msg(sender, "&eSell-all cancelled.");
                return true;
            }
            default -> {
                msg(sender, "&cUsage: /sell <hand|all|inventory|confirm|cancel>");
                return true;
            }
        }
    }

    /**
     * Prints a fixed four-line summary. Money values go through the economy's formatCents, so
     * currency display follows the economy's own formatting.
     */
    private void sendSellAllResult(Player player, EconomyService.SellAllResult result) {
        EconomyService eco = plugin.getEconomy();
        msg(player, "&8&m---&r &6Sell All &8&m---");
        msg(player, "&7Sold: &f" + result.totalItems() + " items");
        msg(player, "&7Revenue: &a" + eco.formatCents(result.totalRevenueCents()));
        msg(player, "&7Capped items: &f" + result.cappedItems() + " items at their daily limit");
    }

    /**
     * Shows ten balances per page. A page argument that does not parse is ignored and page 1 is
     * used. Values below 1 are raised to 1.
     */
    private boolean cmdBaltop(CommandSender sender, String[] args) {
        int page = 1;
        if (args.length >= 1) {
            try { page = Math.max(1, Integer.parseInt(args[0])); } catch (Exception ignored) {}
        }
        String key = String.valueOf(page);
        BaltopCache cache = baltopCache.get(key);
        // A page is rebuilt when it is missing or when its expiry has passed. Within 30 seconds of
        // a build, every sender is shown the same lines, even if balances changed.
        if (cache == null || cache.expiresAt < System.currentTimeMillis()) {
            List<String> lines = new ArrayList<>();
            List<EconomyService.BalanceEntry> top = plugin.getEconomy().getTopBalances(page, 10);
            int pageCount = plugin.getEconomy().getBalancePageCount(10);
            lines.add("&8&m---&r &6&lTop Balances &7(Page " + page + "/" + pageCount + ") &8&m---");
            // The first rank on a page follows from the page size of 10. For example, page 3
            // starts at (3 - 1) * 10 + 1 = 21.
            int rank = ((page - 1) * 10) + 1;
            for (EconomyService.BalanceEntry entry : top) {
                lines.add("&7#" + rank + " &f" + entry.name() + " &8— &a" + plugin.getEconomy().formatCents(entry.balanceCents()));
                rank++;
            }
            cache = new BaltopCache(lines, System.currentTimeMillis() + 30_000L);
            baltopCache.put(key, cache);
        }
        for (String line : cache.lines) msg(sender, line);
        return true;
    }

    /**
     * Shows ten transactions per page for the sender or, with the others permission, for a named
     * player.
     */
    private boolean cmdEcohist(CommandSender sender, String[] args) {
        UUID targetUuid;
        String targetName;
        int page = 1;
        // The meaning of the first argument depends on permission. With
        // megaessentials.ecohist.others it is a player name and the page is the second argument.
        // Without it, the first argument is read as the page number and always targets the sender.
        if (args.length >= 1 && sender.hasPermission("megaessentials.ecohist.others")) {
            OfflinePlayer target = plugin.getEconomy().findOfflinePlayerByName(args[0]);
            if (target == null) {
                msg(sender, "&cPlayer not found.");
                return true;
            }
            targetUuid = target.getUniqueId();
            // Falls back to the typed name when the offline record has no stored name.
            targetName = target.getName() == null ? args[0] : target.getName();
            if (args.length >= 2) {
                try { page = Math.max(1, Integer.parseInt(args[1])); } catch (Exception ignored) {}
            }
        } else {
            if (!(sender instanceof Player player)) {
                msg(sender, "&cPlayers only.");
                return true;
            }
            targetUuid = player.getUniqueId();
            targetName = player.getName();
            if (args.length >= 1) {
                try { page = Math.max(1, Integer.parseInt(args[0])); } catch (Exception ignored) {}
            }
        }

        List<EconomyService.TransactionEntry> rows = plugin.getEconomy().getTransactionHistory(targetUuid, page, 10);
        int pages = plugin.getEconomy().getTransactionPageCount(targetUuid, 10);
        msg(sender, "&8&m---&r &bTransaction History &f" + targetName + " &7(Page " + page + "/" + pages + ") &8&m---");
        // Timestamps are shown in the server's default time zone without a year, for example "Mar
        // 04 18:22".
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM dd HH:mm").withZone(ZoneId.systemDefault());
        for (EconomyService.TransactionEntry row : rows) {
            // The sign is printed separately and the amount is formatted as an absolute value. For
            // example, -250 cents becomes "&c-" followed by formatCents(250).
            String color = row.amountCents() >= 0 ? "&a+" : "&c-";
            msg(sender, "&8[" + fmt.format(java.time.Instant.ofEpochMilli(row.timestampMs())) + "] " + color + plugin.getEconomy().formatCents(Math.abs(row.amountCents())) + " &8| &7" + row.note() + " &8| &7by " + row.actor());
        }
        return true;
    }

    /**
     * Files a report against an online player, enforces a per-reporter cooldown, and alerts staff
     * in game and, if configured, through Discord.
     */
    private boolean cmdReport(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        if (args.length < 2) {
            msg(sender, "&cUsage: /report <player> <reason>");
            return true;
        }
        // Only an exact online name is accepted, so offline players cannot be reported.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            msg(sender, "&cPlayer not found.");
            return true;
        }
        // The cooldown is checked before anything is stored, so a player on cooldown creates no
        // report.
        if (plugin.getRuntime().cooldowns.isOnCooldown(player.getUniqueId(), "report")) {
            long left = plugin.getRuntime().cooldowns.remainingMs(player.getUniqueId(), "report");
            msg(sender, "&cYou must wait " + TextUtil.niceTimeLeft(left) + " before reporting again.");
            return true;
        }
        String reason = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
        int id = plugin.getDataStore().addReport(player.getUniqueId(), target.getUniqueId(), reason);
        // The cooldown starts only after the report is stored. reports.cooldown-seconds is
        // converted to milliseconds, so the default of 60 becomes 60000 ms.
        plugin.getRuntime().cooldowns.setCooldown(player.getUniqueId(), "report", plugin.getConfig().getLong("reports.cooldown-seconds", 60L) * 1000L);
        msg(sender, "&aReport submitted as #" + id + ".");
        // The format may use {reporter}, {target} and {reason}. Placeholders are replaced before
        // color codes are translated, so color codes inside a reason are also translated.
        String format = plugin.getConfig().getString("reports.notify-format", "&c[REPORT] &f{reporter} &7reported &f{target}&7: {reason}");
        String out = TextUtil.color(format.replace("{reporter}", player.getName()).replace("{target}", target.getName()).replace("{reason}", reason));
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("megaessentials.reports.receive")) online.sendMessage(out);
        }
        // Any failure in the Discord hook is swallowed, so the report stays submitted and the
        // sender has already been told.
        try {
            if (plugin.getDiscord() != null) plugin.getDiscord().sendModeration("Report", player.getName(), target.getName(), reason);
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * With no argument, or with "list", shows open reports five per page. "resolve <id>" closes
     * one report.
     */
    private boolean cmdReports(CommandSender sender, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
            int page = 1;
            if (args.length >= 2) {
                try { page = Math.max(1, Integer.parseInt(args[1])); } catch (Exception ignored) {}
            }
            List<DataStore.ReportRecord> rows = plugin.getDataStore().getOpenReports(page, 5);
            msg(sender, "&8&m---&r &cOpen Reports &7(Page " + page + ") &8&m---");
            for (DataStore.ReportRecord row : rows) {
                OfflinePlayer reporter = Bukkit.getOfflinePlayer(row.reporterUuid());
                OfflinePlayer target = Bukkit.getOfflinePlayer(row.targetUuid());
                msg(sender, "&7#" + row.id() + " &f" + safeName(reporter) + " &8→ &f" + safeName(target) + " &8| &7" + row.reason());
            }
            return true;
        }
        if (args[0].equalsIgnoreCase("resolve")) {
            if (args.length < 2) {
                msg(sender, "&cUsage: /reports resolve <id>");
                return true;
            }
            // Any exception in this block leads to the "must be a number" reply, including one
            // thrown by resolveReport itself, not only a parse failure.
            try {
                int id = Integer.parseInt(args[1]);
                if (!plugin.getDataStore().resolveReport(id)) {
                    msg(sender, "&cThat report was not found.");
                    return true;
                }
                msg(sender, "&aResolved report #" + id + ".");
                return true;
            } catch (Exception ex) {
                msg(sender, "&cReport id must be a number.");
                return true;
            }
        }
        msg(sender, "&cUsage: /reports <list|resolve>");
        return true;
    }

    /**
     * Records a warning for a known player and, when the new active count has a configured action,
     * runs that action as the console.
     */
    private boolean cmdWarn(CommandSender sender, String[] args) {
        if (args.length < 2) {
            msg(sender, "&cUsage: /warn <player> <reason>");
            return true;
        }
        OfflinePlayer target = plugin.getEconomy().findOfflinePlayerByName(args[0]);
        if (target == null) {
            msg(sender, "&cPlayer not found.");
            return true;
        }
        String reason = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
        plugin.getDataStore().addWarn(target.getUniqueId(), reason, sender.getName());
        // The count is read after the insert, so it includes the warning just added.
        int count = plugin.getDataStore().getActiveWarnCount(target.getUniqueId());
        // Only an online target is told. isOnline is checked first, which makes requireNonNull on
        // getPlayer hold in the normal case.
        if (target.isOnline() && plugin.getConfig().getBoolean("warns.notify-target", true)) {
            String line = plugin.getConfig().getString("warns.notify-message", "&cYou have been warned by &f{by}&c: &f{reason} &8(&f{count} total&8)");
            Objects.requireNonNull(target.getPlayer()).sendMessage(TextUtil.color(line.replace("{by}", sender.getName()).replace("{reason}", reason).replace("{count}", String.valueOf(count))));
        }
        msg(sender, "&aWarned &f" + safeName(target) + "&a. Total warns: &f" + count);
        org.bukkit.configuration.file.FileConfiguration cfg = plugin.getConfig();
        org.bukkit.configuration.ConfigurationSection actions = cfg.getConfigurationSection("warns.actions");
        // Actions are keyed by the active warning count as text. For example, a third active
        // warning runs warns.actions.3 with {player} replaced by the target's name.
        if (actions != null && actions.contains(String.valueOf(count))) {
            String cmd = actions.getString(String.valueOf(count), "").replace("{player}", safeName(target));
            // A blank or missing action command is skipped, so no empty command is dispatched.
            if (!cmd.isBlank()) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }
        return true;
    }

    private boolean cmdWarns(CommandSender sender, String[] args) {
        if (args.length < 1) {
            msg(sender, "&cUsage: /warns <player>");
            return true;
        }
        OfflinePlayer target = plugin.getEconomy().findOfflinePlayerByName(args[0]);
        if (target == null) {
            msg(sender, "&cPlayer not found.");
            return true;
        }
        msg(sender, "&8&m---&r &6Warnings for &f" + safeName(target) + " &8&m---");
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM dd yyyy HH:mm").withZone(ZoneId.systemDefault());
        for (DataStore.WarnRecord warn : plugin.getDataStore().getActiveWarns(target.getUniqueId())) {
            msg(sender, "&7#" + warn.id() + " &8| &f" + warn.reason() + " &8| &7by " + warn.by() + " &8| &7" + fmt.format(java.time.Instant.ofEpochMilli(warn.timestamp())));
        }
        return true;
    }

    /**
     * Removes a warning by its numeric id. Any exception, not only a bad number, is reported as a
     * non-numeric id.
     */
    private boolean cmdDelwarn(CommandSender sender, String[] args) {
        if (args.length < 1) {
            msg(sender, "&cUsage: /delwarn <id>");
            return true;
        }
        try {
            int id = Integer.parseInt(args[0]);
            if (!plugin.getDataStore().deleteWarn(id)) {
                msg(sender, "&cWarn not found.");
                return true;
            }
            msg(sender, "&aWarning #" + id + " removed.");
            return true;
        } catch (Exception ex) {
            msg(sender, "&cWarn id must be a number.");
            return true;
        }
    }

    /**
     * Toggles the target's membership in the runtime frozen set. Membership in that set means
     * frozen, and it is not persisted here.
     */
    private boolean cmdFreeze(CommandSender sender, String[] args) {
        if (args.length < 1) {
            msg(sender, "&cUsage: /freeze <player>");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            msg(sender, "&cPlayer not found.");
            return true;
        }
        // The exempt check applies both ways, so a player who gains the exemption while frozen
        // cannot be unfrozen through this command.
        if (target.hasPermission("megaessentials.freeze.exempt")) {
            msg(sender, "&cThat player is freeze-exempt.");
            return true;
        }
        boolean frozen = !plugin.getRuntime().frozen.contains(target.getUniqueId());
        if (frozen) plugin.getRuntime().frozen.add(target.getUniqueId());
        else plugin.getRuntime().frozen.remove(target.getUniqueId());
        msg(sender, frozen ? "&aPlayer frozen." : "&ePlayer unfrozen.");
        target.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix", "") + (frozen ? "&cYou have been frozen by staff." : "&aYou are no longer frozen.")));
        return true;
    }

    /**
     * Toggles whether the sender ignores a player, storing the choice in the data store and
     * mirroring it in the runtime map.
     */
    private boolean cmdIgnore(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        if (args.length < 1) {
            msg(sender, "&cUsage: /ignore <player>");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        // An online exact-name match wins. Otherwise the economy's offline lookup is used, so
        // players who are not online can also be ignored.
        OfflinePlayer offline = target != null ? target : plugin.getEconomy().findOfflinePlayerByName(args[0]);
        if (offline == null) {
            msg(sender, "&cPlayer not found.");
            return true;
        }
        // The new state is the inverse of what the data store holds, and it is written there
        // before the in-memory copy is updated.
        boolean now = !plugin.getDataStore().isIgnoring(player.getUniqueId(), offline.getUniqueId());
        plugin.getDataStore().setIgnoring(player.getUniqueId(), offline.getUniqueId(), now);
        // Creates the sender's set on first use, so the get calls below never see a missing entry.
        plugin.getRuntime().ignoring.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>());
        if (now) plugin.getRuntime().ignoring.get(player.getUniqueId()).add(offline.getUniqueId());
        else plugin.getRuntime().ignoring.get(player.getUniqueId()).remove(offline.getUniqueId());
        msg(sender, now ? "&aNow ignoring &f" + safeName(offline) : "&eNo longer ignoring &f" + safeName(offline));
        return true;
    }

    private boolean cmdIgnoreList(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        // Reads from the data store, not the runtime map, so the list shows what is persisted.
        Set<UUID> ignored = plugin.getDataStore().getIgnored(player.getUniqueId());
        if (ignored.isEmpty()) {
            msg(sender, "&7You are not ignoring anyone.");
            return true;
        }
        // Names are resolved through Bukkit's offline records and sorted case-insensitively.
        // Entries without a stored name appear as "Unknown".
        List<String> names = ignored.stream().map(Bukkit::getOfflinePlayer).map(this::safeName).sorted(String.CASE_INSENSITIVE_ORDER).toList();
        msg(sender, "&8&m---&r &eIgnored Players &8&m---");
        msg(sender, "&f" + String.join("&7, &f", names));
        return true;
    }

    /**
     * Membership in msgToggled means private messages from normal players are blocked. The first
     * use therefore turns blocking on.
     */
    private boolean cmdMsgtoggle(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        boolean enabled = !plugin.getRuntime().msgToggled.contains(player.getUniqueId());
        if (enabled) plugin.getRuntime().msgToggled.add(player.getUniqueId());
        else plugin.getRuntime().msgToggled.remove(player.getUniqueId());
        msg(sender, enabled ? "&ePrivate messages from normal players are now blocked." : "&aPrivate messages are now enabled.");
        return true;
    }

    /**
     * Toggles membership in the runtime socialSpy set. The set is only updated here and is not
     * persisted.
     */
    private boolean cmdSocialspy(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        boolean enabled = !plugin.getRuntime().socialSpy.contains(player.getUniqueId());
        if (enabled) plugin.getRuntime().socialSpy.add(player.getUniqueId());
        else plugin.getRuntime().socialSpy.remove(player.getUniqueId());
        msg(sender, enabled ? "&aSocialSpy enabled." : "&eSocialSpy disabled.");
        return true;
    }

    /**
     * Broadcasts a help request to every online player holding megaessentials.helpme.receive and,
     * if configured, to Discord.
     */
    private boolean cmdHelpme(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        if (args.length < 1) {
            msg(sender, "&cUsage: /helpme <message>");
            return true;
        }
        if (plugin.getRuntime().cooldowns.isOnCooldown(player.getUniqueId(), "helpme")) {
            msg(sender, "&cYou must wait before using this again.");
            return true;
        }
        // A fixed 60-second cooldown is started before the broadcast. The cooldown message gives
        // no remaining time, unlike /report.
        plugin.getRuntime().cooldowns.setCooldown(player.getUniqueId(), "helpme", 60_000L);
        // Every argument forms the message, since the command takes no target.
        String message = String.join(" ", args);
        String formatted = TextUtil.color("&c[HELP] &f" + player.getName() + " &7needs assistance: &f" + message);
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("megaessentials.helpme.receive")) online.sendMessage(formatted);
        }
        try {
            if (plugin.getDiscord() != null) {
                plugin.getDiscord().sendModeration("Help", player.getName(), "staff", message);
            }
        } catch (Throwable ignored) {
        }
        msg(sender, "&aStaff have been alerted.");
        return true;
    }

    /**
     * Runs a command as an online player. The target's own permissions, not the sender's, decide
     * what the command can do.
     */
    private boolean cmdSudo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            msg(sender, "&cUsage: /sudo <player> <command>");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            msg(sender, "&cPlayer not found.");
            return true;
        }
        String cmd = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
        // Only one leading slash is removed, so "//wand" is dispatched as "/wand".
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        Bukkit.dispatchCommand(target, cmd);
        msg(sender, "&aForced &f" + target.getName() + " &ato run: &f/" + cmd);
        try {
            // Only player senders are forwarded to Discord, because sendCommand takes a Player;
            // console use is not forwarded.
            if (plugin.getDiscord() != null && sender instanceof Player sp) {
                plugin.getDiscord().sendCommand(sp, "sudo " + target.getName() + " /" + cmd);
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    private boolean cmdSpy(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        boolean enabled = !plugin.getRuntime().commandSpy.contains(player.getUniqueId());
        if (enabled) plugin.getRuntime().commandSpy.add(player.getUniqueId());
        else plugin.getRuntime().commandSpy.remove(player.getUniqueId());
        msg(sender, enabled ? "&aCommandSpy enabled." : "&eCommandSpy disabled.");
        return true;
    }

    /**
     * Teleports the sender, or with megaessentials.tp.others a named player, to the given
     * coordinates. The world is optional and is only recognized when it resolves.
     */
    private boolean cmdTppos(CommandSender sender, String[] args) {
        if (args.length < 3) {
            msg(sender, "&cUsage: /tppos <x> <y> <z> [world] [player]");
            return true;
        }
        try {
            double x = Double.parseDouble(args[0]);
            double y = Double.parseDouble(args[1]);
            double z = Double.parseDouble(args[2]);
            // The default world is the sender's current world, or for the console the first loaded
            // world.
            World world = sender instanceof Player p ? p.getWorld() : Bukkit.getWorlds().get(0);
            int index = 3;
            // The fourth argument counts as a world only if a world by that name exists. Otherwise
            // it is left in place as a possible player name. For example, "/tppos 10 64 -5 Steve"
            // targets Steve in the default world.
            if (args.length >= 4) {
                World maybe = Bukkit.getWorld(args[3]);
                if (maybe != null) {
                    world = maybe;
                    index = 4;
                }
            }
            Player target = sender instanceof Player p ? p : null;
            // Without the others permission, any extra argument is ignored and the sender is
            // teleported. A console sender without that permission gets "Player not found".
            if (args.length > index && sender.hasPermission("megaessentials.tp.others")) {
                target = Bukkit.getPlayerExact(args[index]);
            }
            if (target == null) {
                msg(sender, "&cPlayer not found.");
                return true;
            }
            // The target's current yaw and pitch are kept, so only the position changes.
            Location loc = new Location(world, x, y, z, target.getLocation().getYaw(), target.getLocation().getPitch());
            // The teleport happens after the chunk loads, so the confirmation below can be sent
            // before the player actually moves.
            asyncTeleport(target, loc);
            msg(sender, "&aTeleported &f" + target.getName() + "&a to &f" + world.getName() + " " + x + ", " + y + ", " + z + "&a.");
            return true;
        } catch (Exception ex) {
            msg(sender, "&cCoordinates must be numbers.");
            return true;
        }
    }

    /**
     * Sends the sender, or with megaessentials.tp.others a named player, to the named world's
     * spawn location.
     */
    private boolean cmdTpworld(CommandSender sender, String[] args) {
        if (args.length < 1) {
            msg(sender, "&cUsage: /tpworld <world> [player]");
            return true;
        }
        World world = Bukkit.getWorld(args[0]);
        if (world == null) {
            msg(sender, "&cWorld not found.");
            return true;
        }
        Player target = sender instanceof Player p ? p : null;
        if (args.length >= 2 && sender.hasPermission("megaessentials.tp.others")) {
            target = Bukkit.getPlayerExact(args[1]);
        }
        if (target == null) {
            msg(sender, "&cPlayer not found.");
            return true;
        }
        asyncTeleport(target, world.getSpawnLocation());
        msg(sender, "&aTeleported &f" + target.getName() + "&a to &f" + world.getName() + "&a.");
        return true;
    }

    /**
     * Puts one item from the main hand on the head and returns any previous helmet to the
     * inventory.
     */
    private boolean cmdHat(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) {
            msg(sender, "&cHold an item first.");
            return true;
        }
        ItemStack old = player.getInventory().getHelmet();
        // The old helmet is moved out before the new one is set, so it is not overwritten. Items
        // that do not fit in the inventory are dropped at the player's feet.
        if (old != null && !old.getType().isAir()) {
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(old.clone());
            leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
        // The helmet is a one-item copy of the held stack. The hand is then reduced, so the item
        // is neither duplicated nor lost.
        ItemStack hat = hand.clone();
        hat.setAmount(1);
        player.getInventory().setHelmet(hat);
        // A single held item is replaced with air. A larger stack loses exactly one item.
        if (hand.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        } else {
            hand.setAmount(hand.getAmount() - 1);
        }
        msg(sender, "&aYour hat has been updated.");
        return true;
    }

    /**
     * Gives the sender a player head for any typed name, whether or not that player has joined
     * before.
     */
    private boolean cmdSkull(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        if (args.length < 1) {
            msg(sender, "&cUsage: /skull <player>");
            return true;
        }
        // The lookup is by name through Bukkit. The display name uses safeName, so an unresolved
        // name shows "Unknown".
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        if (stack.getItemMeta() instanceof SkullMeta meta) {
            meta.setOwningPlayer(target);
            meta.setDisplayName(TextUtil.color("&f" + safeName(target) + "'s Head"));
            stack.setItemMeta(meta);
        }
        player.getInventory().addItem(stack);
        msg(sender, "&aGiven skull for &f" + safeName(target) + "&a.");
        return true;
    }

    /**
     * Renames the held item using all arguments joined with spaces, with color codes translated.
     */
    private boolean cmdItemname(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        if (args.length < 1) {
            msg(sender, "&cUsage: /itemname <name>");
            return true;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) {
            msg(sender, "&cHold an item first.");
            return true;
        }
        ItemMeta meta = hand.getItemMeta();
        if (meta == null) {
            msg(sender, "&cThat item cannot be edited.");
            return true;
        }
        meta.setDisplayName(TextUtil.color(String.join(" ", args)));
        hand.setItemMeta(meta);
        msg(sender, "&aItem name updated.");
        return true;
    }

    /**
     * Edits the held item's lore. Line numbers typed by the player start at 1.
     */
    private boolean cmdItemlore(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        if (args.length < 1) {
            msg(sender, "&cUsage: /itemlore <add|set|remove|clear> ...");
            return true;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) {
            msg(sender, "&cHold an item first.");
            return true;
        }
        ItemMeta meta = hand.getItemMeta();
        if (meta == null) {
            msg(sender, "&cThat item cannot be edited.");
            return true;
        }
        // Works on a copy of the current lore, so nothing changes until setItemMeta runs at the
        // end. An early return leaves the item untouched.
        List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "add" -> {
                if (args.length < 2) {
                    msg(sender, "&cUsage: /itemlore add <line>");
                    return true;
                }
                lore.add(TextUtil.color(String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length))));
            }
            case "set" -> {
                if (args.length < 3) {
                    msg(sender, "&cUsage: /itemlore set <line#> <text>");
                    return true;
                }
                int line;
                try {
                    // Converts the typed line number to a 0-based index. For example, "set 2 text"
                    // replaces lore index 1, and an index outside 0 to size minus 1 is rejected.
                    line = Integer.parseInt(args[1]) - 1;
                } catch (Exception ex) {
                    msg(sender, "&cLine must be a number.");
                    return true;
                }
                if (line < 0 || line >= lore.size()) {
                    msg(sender, "&cInvalid lore line.");
                    return true;
                }
                lore.set(line, TextUtil.color(String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length))));
            }
            case "remove" -> {
                if (args.length < 2) {
                    msg(sender, "&cUsage: /itemlore remove <line#>");
                    return true;
                }
                int line;
                try {
                    line = Integer.parseInt(args[1]) - 1;
                } catch (Exception ex) {
                    msg(sender, "&cLine must be a number.");
                    return true;
                }
                if (line < 0 || line >= lore.size()) {
                    msg(sender, "&cInvalid lore line.");
                    return true;
                }
                lore.remove(line);
            }
            case "clear" -> lore.clear();
            default -> {
                msg(sender, "&cUsage: /itemlore <add|set|remove|clear> ...");
                return true;
            }
        }
        // Lore is read as legacy strings but written back as components through
        // TextUtil.component.
        meta.lore(lore.stream().map(TextUtil::component).toList());
        hand.setItemMeta(meta);
        msg(sender, "&aItem lore updated.");
        return true;
    }

    /**
     * Sets walk or fly speed from a 0 to 10 level. Another online player can be targeted only with
     * megaessentials.speed.others.
     */
    private boolean cmdSpeed(CommandSender sender, String[] args) {
        if (args.length < 2) {
            msg(sender, "&cUsage: /speed <walk|fly> <0-10> [player]");
            return true;
        }
        // The target is resolved before the level is parsed, so a missing target is reported even
        // when the level is also invalid.
        Player target = sender instanceof Player p ? p : null;
        if (args.length >= 3 && sender.hasPermission("megaessentials.speed.others")) {
            target = Bukkit.getPlayerExact(args[2]);
        }
        if (target == null) {
            msg(sender, "&cPlayer not found.");
            return true;
        }
        float value;
        try {
            // The level is clamped to 0 to 10 and divided by 10. For example, "15" becomes 1.0 and
            // "-3" becomes 0.0.
            value = Math.max(0, Math.min(10, Integer.parseInt(args[1]))) / 10f;
        } catch (Exception ex) {
            msg(sender, "&cSpeed must be 0-10.");
            return true;
        }
        if (args[0].equalsIgnoreCase("walk")) {
            // Walk speed is scaled to at most 0.6. For example, level 5 gives 0.5 * 0.6 = 0.3,
            // while fly speed at level 5 is 0.5.
            target.setWalkSpeed(Math.max(0f, Math.min(0.6f, value * 0.6f)));
        } else if (args[0].equalsIgnoreCase("fly")) {
            target.setFlySpeed(Math.max(0f, Math.min(1f, value)));
        } else {
            msg(sender, "&cType must be walk or fly.");
            return true;
        }
        msg(sender, "&aUpdated speed for &f" + target.getName() + "&a.");
        return true;
    }

    /**
     * Serializes the player's whole inventory under a name of their choice and stores the bytes in
     * the data store.
     */
    private boolean cmdInvsave(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        if (args.length < 1) {
            msg(sender, "&cUsage: /invsave <name>");
            return true;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Layout: slot count, each slot, armor array, off-hand item (read back in the same order by /invload).
            try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(baos)) {
                out.writeInt(player.getInventory().getSize());
                for (ItemStack stack : player.getInventory().getContents()) {
                    out.writeObject(stack);
                }
                out.writeObject(player.getInventory().getArmorContents());
                out.writeObject(player.getInventory().getItemInOffHand());
            }
            // The snapshot name is the first argument exactly as typed. Only bytes that were fully
            // written reach the data store, because any serialization error falls through to the
            // failure reply.
            plugin.getDataStore().saveInventorySnapshot(player.getUniqueId(), args[0], baos.toByteArray());
            msg(sender, "&aSaved inventory snapshot &f" + args[0] + "&a.");
        } catch (Exception ex) {
            msg(sender, "&cFailed to save inventory snapshot.");
        }
        return true;
    }

    /**
     * Replaces the player's inventory with a named snapshot, but only when "confirm" is given as
     * the second argument.
     */
    private boolean cmdInvload(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        if (args.length < 1) {
            msg(sender, "&cUsage: /invload <name> [confirm]");
            return true;
        }
        // Without "confirm", only a warning is shown, so no data is read and the inventory is not
        // changed.
        if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
            msg(sender, "&6This will replace your current inventory. Type &f/invload " + args[0] + " confirm &6to proceed.");
            return true;
        }
        byte[] raw = plugin.getDataStore().getInventorySnapshot(player.getUniqueId(), args[0]);
        if (raw == null) {
            msg(sender, "&cSnapshot not found.");
            return true;
        }
        // Reads the fields in the exact order cmdInvsave wrote them. A count that does not match,
        // or a wrong type, throws and ends in the failure reply before any slot is changed.
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(raw))) {
            int size = in.readInt();
            ItemStack[] contents = new ItemStack[size];
            for (int i = 0; i < size; i++) {
                contents[i] = (ItemStack) in.readObject();
            }
            ItemStack[] armor = (ItemStack[]) in.readObject();
            ItemStack offhand = (ItemStack) in.readObject();
            // The inventory is only changed after all reads succeed, so a corrupt snapshot leaves
            // the current inventory as it was.
            player.getInventory().setContents(contents);
            player.getInventory().setArmorContents(armor);
            player.getInventory().setItemInOffHand(offhand);
            msg(sender, "&aLoaded inventory snapshot &f" + args[0] + "&a.");
        } catch (Exception ex) {
            msg(sender, "&cFailed to load inventory snapshot.");
        }
        return true;
    }

    /**
     * Lists the sender's snapshot names with save times in the server's default time zone.
     */
    private boolean cmdInvsaves(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cPlayers only.");
            return true;
        }
        List<DataStore.InventorySnapshotRecord> saves = plugin.getDataStore().listInventorySnapshots(player.getUniqueId());
        if (saves.isEmpty()) {
            msg(sender, "&7You have no inventory saves.");
            return true;
        }
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM dd yyyy HH:mm").withZone(ZoneId.systemDefault());
        msg(sender, "&8&m---&r &bInventory Saves &8&m---");
        for (DataStore.InventorySnapshotRecord save : saves) {
            msg(sender, "&f" + save.name() + " &8— &7" + fmt.format(java.time.Instant.ofEpochMilli(save.timestamp())));
        }
        return true;
    }

    /**
     * Shows a player's online status, last-seen time, balance, home count, mute state and active
     * warning count.
     */
    private boolean cmdSeen(CommandSender sender, String[] args) {
        if (args.length < 1) {
            msg(sender, "&cUsage: /seen <player>");
            return true;
        }
        OfflinePlayer off = plugin.getEconomy().findOfflinePlayerByName(args[0]);
        if (off == null) {
            msg(sender, "&cPlayer not found.");
            return true;
        }
        msg(sender, "&8&m---&r &eSeen: &f" + safeName(off) + " &8&m---");
        if (off.isOnline()) msg(sender, "&7Status: &aOnline");
        else msg(sender, "&7Status: &7Offline");
        // Any error in formatting or reading the last-seen time just leaves that line out, and the
        // remaining lines still print.
        try {
            msg(sender, "&7Last seen: &f" + DateTimeFormatter.ofPattern("MMM dd yyyy HH:mm").withZone(ZoneId.systemDefault()).format(java.time.Instant.ofEpochMilli(off.getLastSeen())));
        } catch (Throwable ignored) {
        }
        msg(sender, "&7Balance: &a" + plugin.getEconomy().getFormattedBalance(off.getUniqueId()));
        msg(sender, "&7Homes: &f" + plugin.getDataStore().getHomeNames(off.getUniqueId()).size());
        msg(sender, "&7Muted: &f" + plugin.getDataStore().isMuted(off.getUniqueId()));
        msg(sender, "&7Warnings: &f" + plugin.getDataStore().getActiveWarnCount(off.getUniqueId()));
        return true;
    }

    /**
     * The others permission lets the first argument name a player. Otherwise the sender is used,
     * and a console sender without that permission only gets usage help.
     */
    private boolean cmdPlaytime(CommandSender sender, String[] args) {
        OfflinePlayer target;
        if (args.length >= 1 && sender.hasPermission("megaessentials.playtime.others")) {
            target = plugin.getEconomy().findOfflinePlayerByName(args[0]);
            if (target == null) {
                msg(sender, "&cPlayer not found.");
                return true;
            }
        } else if (sender instanceof Player player) {
            target = player;
        } else {
            msg(sender, "&cUsage: /playtime <player>");
            return true;
        }
        // Splits stored seconds into days, hours and minutes, dropping leftover seconds. For
        // example, 90061 s gives 1d 1h 1m.
        long seconds = plugin.getDataStore().getPlaytimeSeconds(target.getUniqueId());
        long days = seconds / 86400L;
        seconds %= 86400L;
        long hours = seconds / 3600L;
        seconds %= 3600L;
        long mins = seconds / 60L;
        msg(sender, "&7Playtime for &f" + safeName(target) + "&7: &f" + days + "d " + hours + "h " + mins + "m");
        return true;
    }

    /**
     * Shop administration: reload the configuration, enable or disable an item, set a buy or sell
     * price, or change the current window's shared stock.
     */
    private boolean cmdShopset(CommandSender sender, String[] args) {
        if (args.length == 0) {
            msg(sender, "&cUsage: /shopset <price|stock|disable|enable|reload> ...");
            return true;
        }
        EconomyService economy = plugin.getEconomy();
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                economy.reload();
                msg(sender, "&aReloaded shop.yml.");
                return true;
            }
            case "disable", "enable" -> {
                if (args.length < 2) {
                    msg(sender, "&cUsage: /shopset " + sub + " <item_id>");
                    return true;
                }
                // A false result means the item key is unknown. The action is chosen by whether
                // the sub-command was "enable".
                if (!economy.setShopEnabled(args[1], sub.equals("enable"))) {
                    msg(sender, "&cUnknown shop item.");
                    return true;
                }
                msg(sender, "&aShop item &f" + ShopItem.prettyKey(args[1]) + " &a" + (sub.equals("enable") ? "enabled" : "disabled") + ".");
                try {
                    if (plugin.getDiscord() != null && sender instanceof Player p) {
                        plugin.getDiscord().sendCommand(p, "shopset " + String.join(" ", args));
                    }
                } catch (Throwable ignored) {}
                return true;
            }
            case "price" -> {
                if (args.length < 4) {
                    msg(sender, "&cUsage: /shopset price <item_id> <buy|sell> <price>");
                    return true;
                }
                // A negative result from parseAmountToCents is rejected as an invalid price. Zero
                // is accepted.
                long cents = EconomyService.parseAmountToCents(args[3]);
                if (cents < 0) {
                    msg(sender, "&cInvalid price.");
                    return true;
                }
                // Only "buy" or "sell" is accepted. The buy flag alone tells setShopPrice which
                // price to change.
                boolean buy = args[2].equalsIgnoreCase("buy");
                boolean sell = args[2].equalsIgnoreCase("sell");
                if (!buy && !sell) {
                    msg(sender, "&cUse buy or sell.");
                    return true;
                }
                if (!economy.setShopPrice(args[1], buy, cents)) {
                    msg(sender, "&cUnknown shop item.");
                    return true;
                }
                msg(sender, "&aUpdated &f" + (buy ? "buy" : "sell") + " &aprice for &f" + ShopItem.prettyKey(args[1]) + "&a to &f" + economy.formatCents(cents) + "&a.");
                try {
                    if (plugin.getDiscord() != null && sender instanceof Player p) {
                        plugin.getDiscord().sendCommand(p, "shopset " + String.join(" ", args));
                    }
                } catch (Throwable ignored) {}
                return true;
            }
            case "stock" -> {
                if (args.length < 3) {
                    msg(sender, "&cUsage: /shopset stock <item_id> <add|reset> [amount]");
                    return true;
                }
                // Stock changes apply to the current stock window, whose name comes from
                // stockWindowNoun, for example in "Reset the current ...'s shared stock".
                if (args[2].equalsIgnoreCase("reset")) {
                    if (!economy.resetTodayStock(args[1])) {
                        msg(sender, "&cUnknown shop item.");
                        return true;
                    }
                    msg(sender, "&aReset the current " + economy.stockWindowNoun() + "'s shared stock for &f" + ShopItem.prettyKey(args[1]) + "&a.");
                    return true;
                }
                if (args[2].equalsIgnoreCase("add")) {
                    if (args.length < 4) {
                        msg(sender, "&cUsage: /shopset stock <item_id> add <amount>");
                        return true;
                    }
                    int amount;
                    try {
                        // Any int is accepted, including negative values, and passed unchanged to
                        // addTodayStock.
                        amount = Integer.parseInt(args[3]);
                    } catch (Exception ex) {
                        msg(sender, "&cAmount must be a number.");
                        return true;
                    }
                    if (!economy.addTodayStock(args[1], amount)) {
                        msg(sender, "&cUnknown shop item.");
                        return true;
                    }
                    msg(sender, "&aAdjusted the current " + economy.stockWindowNoun() + "'s shared stock for &f" + ShopItem.prettyKey(args[1]) + " &aby &f" + amount + "&a.");
                    return true;
                }
                msg(sender, "&cUsage: /shopset stock <item_id> <add|reset> [amount]");
                return true;
            }
            default -> {
                msg(sender, "&cUsage: /shopset <price|stock|disable|enable|reload> ...");
                return true;
            }
        }
    }

    /**
     * Prints seven days of price multipliers for one shop item as a small table.
     */
    private boolean cmdShophistory(CommandSender sender, String[] args) {
        if (args.length < 1) {
            msg(sender, "&cUsage: /shophistory <item_id>");
            return true;
        }
        EconomyService economy = plugin.getEconomy();
        ShopItem item = economy.findShopItem(args[0]);
        if (item == null) {
            msg(sender, "&cUnknown shop item.");
            return true;
        }
        List<EconomyService.PriceHistoryEntry> history = economy.getPriceHistory(item.key(), 7);
        msg(sender, "&8Price history &7— &f" + ShopItem.prettyKey(item.key()) + " &8(7 days)");
        msg(sender, "&7Date     &8| &7Multiplier &8| &7Active Sales");
        msg(sender, "&8---------+------------+----------------");
        for (EconomyService.PriceHistoryEntry row : history) {
            // The multiplier becomes a percent change. For example, 1.15 gives +15% (rising), 0.90
            // gives -10% (falling), and 1.01 gives 1%, shown as Stable because it is under 2.
            double delta = (row.multiplier() - 1.0) * 100.0;
            String trend = Math.abs(delta) < 2.0 ? "&7— Stable" : (delta > 0 ? "&a▲ +" + Math.round(delta) + "%" : "&c▼ " + Math.round(delta) + "%");
            String date = row.dateKey();
            // Date keys longer than ten characters are cut to their first ten so the column stays
            // aligned.
            if (date.length() > 10) date = date.substring(0, 10);
            msg(sender, "&7" + date + " &8| " + trend + " &8| &7" + (row.note() == null || row.note().isBlank() ? "—" : row.note()));
        }
        return true;
    }

    /**
     * Shows a cached economy dashboard, or with "top-sellers" the five top seller lines, which are
     * always fetched fresh.
     */
    private boolean cmdEcoadmin(CommandSender sender, String[] args) {
        EconomyService economy = plugin.getEconomy();
        if (args.length >= 1 && args[0].equalsIgnoreCase("top-sellers")) {
            msg(sender, "&8&m══════&r &b&lTop Sellers Today &8&m══════");
            for (String line : economy.getTopSellerLines(5)) {
                msg(sender, line);
            }
            return true;
        }
        // The dashboard is rebuilt at most once every 30 seconds and then shared by all senders.
        if (ecoAdminCache == null || ecoAdminCache.expiresAt < System.currentTimeMillis()) {
            List<String> lines = new ArrayList<>();
            // The date uses the server's local date, so it can differ from what players in other
            // time zones expect.
            String date = DateTimeFormatter.ofPattern("MMM dd yyyy").format(LocalDate.now());
            lines.add("&8&m══════&r &b&lEconomy Dashboard &8• &7" + date + " &8&m══════");
            lines.add("&7Total circulation: &a" + economy.formatCents(economy.getTotalCirculation()));
            lines.add("&7Richest player: &f" + economy.getRichestPlayerName() + " &8— &a" + economy.formatCents(economy.getRichestPlayerBalance()));
            lines.add("&7Sells today: &f" + economy.getTotalSellCountToday() + " transactions (&a" + economy.formatCents(economy.getTotalRevenueToday()) + "&7 paid out)");
            lines.add("&7Top item today: &f" + ShopItem.prettyKey(economy.getTopSoldItemTodayName()) + " &7×" + economy.getTopSoldItemTodayQty());
            lines.add("&7Dynamic pricing: &f" + (economy.dynamicPricingEnabled() ? "Enabled" : "Disabled"));
            String sales = economy.hasActiveSales() ? economy.activeSaleNamesJoined() : "None";
            lines.add("&7Active sales: &f" + sales);
            ecoAdminCache = new EcoAdminCache(lines, System.currentTimeMillis() + 30_000L);
        }
        for (String line : ecoAdminCache.lines) msg(sender, line);
        return true;
    }

    /**
     * Loads the destination chunk asynchronously, then runs the teleport as a main-thread task. A
     * null player, location or world makes this a silent no-op.
     */
    private void asyncTeleport(Player player, Location loc) {
        if (player == null || loc == null || loc.getWorld() == null) return;
        loc.getWorld().getChunkAtAsync(loc).thenRun(() -> Bukkit.getScheduler().runTask(plugin, () -> player.teleport(loc)));
    }

    /**
     * Every reply passes through here: the configured prefix is put in front and color codes are
     * translated once for the whole line.
     */
    private void msg(CommandSender sender, String message) {
        sender.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix", "") + message));
    }

    /**
     * Returns "Unknown" for a null player or one with no stored name, so messages never print
     * "null".
     */
    private String safeName(OfflinePlayer player) {
        return player != null && player.getName() != null ? player.getName() : "Unknown";
    }

    /**
     * One rendered ranking page and the epoch-millisecond time after which it is rebuilt.
     */
    private record BaltopCache(List<String> lines, long expiresAt) {
    }

    /**
     * The rendered dashboard lines and the epoch-millisecond time after which they are rebuilt.
     */
    private record EcoAdminCache(List<String> lines, long expiresAt) {
    }
}
