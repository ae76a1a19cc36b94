/*
 * Dispatches the plugin's commands and their tab completion from a single executor. registerAll
 * binds this router to every listed name the plugin declares. onCommand then lower-cases the
 * command's registered name, applies the permission list from basePerms, and either calls a
 * private cmd method or, for a fixed set of names, hands off to one of seven CommandHandler
 * objects indexed by label in delegatedHandlers. Most cmd methods check a module or config switch
 * first, then arguments, then act through plugin services such as the data store, teleport queue,
 * economy and maintenance service, and reply with '&' colour-coded text. Shared mutable state
 * lives in plugin.getRuntime() collections (lastLocation, tpaRequests, lastMessaged, the fly, god
 * and vanish sets), which several commands read and write.
 */
package com.quavora.megaessentials.commands;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.commands.handlers.AdminCmds;
import com.quavora.megaessentials.commands.handlers.ChatCmds;
import com.quavora.megaessentials.commands.handlers.CommandHandler;
import com.quavora.megaessentials.commands.handlers.EconomyCmds;
import com.quavora.megaessentials.commands.handlers.ModerationCmds;
import com.quavora.megaessentials.commands.handlers.ShopCmds;
import com.quavora.megaessentials.commands.handlers.TeleportCmds;
import com.quavora.megaessentials.commands.handlers.UtilityCmds;
import com.quavora.megaessentials.economy.EconomyService;
import com.quavora.megaessentials.economy.ShopItem;
import com.quavora.megaessentials.maintenance.MaintenanceState;
import com.quavora.megaessentials.maintenance.PendingMaintenance;
import com.quavora.megaessentials.pvp.PvpArenaManager;
import com.quavora.megaessentials.state.RuntimeState;
import com.quavora.megaessentials.util.Perms;
import com.quavora.megaessentials.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.title.Title;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

/**
 * Routes the plugin's commands and tab completion; some commands are
 * delegated to separate handlers.
 */
public final class CommandRouter implements CommandExecutor, TabCompleter {

    /**
     * Main plugin object. Config, data store, runtime state, teleport queue, economy, maintenance
     * and Discord services are fetched from it on every call rather than stored here, so whatever
     * the plugin returns at call time is what each command uses.
     */
    private final MegaEssentialsLite plugin;

    /**
     * Single instance shared by the seven handler objects created in the constructor.
     */
    private final ExtraCommandHandler extra;
    /**
     * Maps a lower-cased command label to the handler that owns it. It is filled once in the
     * constructor; onCommand and onTabComplete only read it. When two handlers report the same
     * label, the one registered later replaces the earlier entry.
     */
    private final Map<String, CommandHandler> delegatedHandlers = new HashMap<>();


    /**
     * The shared helper is built first because every handler constructor receives it. Handlers are
     * then registered in a fixed order, which decides the winner for a duplicated label; AdminCmds
     * is registered last.
     */
    public CommandRouter(MegaEssentialsLite plugin) {
        this.plugin = plugin;
        this.extra = new ExtraCommandHandler(plugin);
        registerDelegatedHandlers(
                new ModerationCmds(plugin, extra),
                new TeleportCmds(plugin, extra),
                new EconomyCmds(plugin, extra),
                new ShopCmds(plugin, extra),
                new UtilityCmds(plugin, extra),
                new ChatCmds(plugin, extra),
                new AdminCmds(plugin, extra)
        );
    }

    /**
     * Indexes each handler under every label it reports. A null array, a null handler, and null or
     * blank labels are skipped instead of failing, so one bad entry cannot stop the rest from
     * registering. Keys are lower-cased with Locale.ROOT so lookups do not depend on the server's
     * default locale; a Turkish locale, for example, would lower-case 'I' to a dotless i.
     */
    private void registerDelegatedHandlers(CommandHandler... handlers) {
        if (handlers == null) {
            return;
        }
        for (CommandHandler handler : handlers) {
            if (handler == null) {
                continue;
            }
            for (String label : handler.labels()) {
                if (label == null || label.isBlank()) {
                    continue;
                }
                delegatedHandlers.put(label.toLowerCase(Locale.ROOT), handler);
            }
        }
    }

    /**
     * Runs the handler mapped to this label. It returns false when no handler exists or when the
     * handler itself returns false. onCommand passes that value back to Bukkit, which then prints
     * the command's usage text from plugin.yml.
     */
    private boolean handleDelegated(String label, CommandSender sender, String[] args) {
        if (label == null) {
            return false;
        }
        CommandHandler handler = delegatedHandlers.get(label.toLowerCase(Locale.ROOT));
        return handler != null && handler.handle(label, sender, args, plugin);
    }

    /**
     * Tab-completion counterpart of handleDelegated. An unknown label or a null result from the
     * handler becomes an empty immutable list, so the caller can test isEmpty() without a null
     * check.
     */
    private List<String> delegatedTabComplete(String label, CommandSender sender, String[] args, String currentArg) {
        if (label == null) {
            return Collections.emptyList();
        }
        CommandHandler handler = delegatedHandlers.get(label.toLowerCase(Locale.ROOT));
        if (handler == null) {
            return Collections.emptyList();
        }
        List<String> out = handler.tabComplete(label, sender, args, currentArg, plugin);
        return out == null ? Collections.emptyList() : out;
    }

    /**
     * Sets this router as executor and tab completer for each name in the list. getCommand returns
     * null for a name the plugin descriptor does not declare, and such names are skipped silently.
     * A name added here also needs a case in onCommand's switch; without one it reaches the
     * default branch, which returns false.
     */
    public void registerAll() {
        String[] cmds = {
                "kick","ban","tempban","unban","mute","unmute",
                "broadcast","staffchat",
                "spawn","setspawn",
                "sethome","home","homes","delhome","renamehome","back",
                "tp","tphere","tpa","tpaccept","tpdeny","tpacancel",
                "msg","reply",
                "fly","god","vanish","invsee","enderchest","endersee","ec","clearinv","heal","feed",
                "workbench","anvil","trash","gamemode","gmc","gms","gma","gmsp",
                "warp","warps","setwarp","delwarp","rtp",
                "rules",
                "balance","pay","eco","shop","link","maintenance",
                "afk","nick","realname","ping","serverstats",
                "trade","sell","baltop","moneytop","richlist","ecohist",
                "report","reports","warn","warns","delwarn","freeze",
                "ignore","ignorelist","msgtoggle","socialspy","helpme",
                "sudo","spy","tppos","tpworld","hat","skull",
                "itemname","itemlore","speed","invsave","invload","invsaves",
                "seen","playtime","shopset","shophistory","ecoadmin",
                "pvpzone","dimensionlock","dimlock","mel"
        };

        for (String c : cmds) {
            PluginCommand pc = plugin.getCommand(c);
            if (pc != null) {
                pc.setExecutor(this);
                pc.setTabCompleter(this);
            }
        }
    }

    /**
     * Decides whether a feature group is on by checking three config shapes in turn and stopping
     * at the first key that exists: 'modules.<key>', then '<key>.enabled', then the singular or
     * plural teleport spelling. If none is present, or the key is null or blank, the feature
     * counts as enabled. Example: key 'teleports' with only 'teleport.enabled: false' set fails
     * the first two lookups, reaches the fallback and returns false.
     */
    private boolean moduleEnabled(String key) {
        if (key == null || key.isBlank()) return true;
        // Module toggles
        if (plugin.getConfig().contains("modules." + key)) {
            return plugin.getConfig().getBoolean("modules." + key, true);
        }
        // Section enabled flags
        if (plugin.getConfig().contains(key + ".enabled")) {
            return plugin.getConfig().getBoolean(key + ".enabled", true);
        }
        // Teleport fallbacks
        if (key.equalsIgnoreCase("teleports") || key.equalsIgnoreCase("teleport")) {
            if (plugin.getConfig().contains("teleports.enabled")) return plugin.getConfig().getBoolean("teleports.enabled", true);
            if (plugin.getConfig().contains("teleport.enabled")) return plugin.getConfig().getBoolean("teleport.enabled", true);
        }
        return true;
    }

    /**
     * Reads names from the runtime cache instead of Bukkit.getOnlinePlayers(). Sorting works on
     * this copy, which leaves the shared collection untouched.
     */
    private List<String> onlineNames() {
        List<String> cached = new ArrayList<>(plugin.getRuntime().onlinePlayerNames);
        cached.sort(String.CASE_INSENSITIVE_ORDER);
        return cached;
    }

    /**
     * Translates '&' colour codes to section-sign codes before sending; text without '&' codes
     * passes through unchanged.
     */
    private void msg(CommandSender s, String legacy) {
        s.sendMessage(ChatColor.translateAlternateColorCodes('&', legacy));
    }

    /**
     * Records where the player stands so /back can return there. The in-memory record carries the
     * time it was taken, which cmdBack compares against back.expiry-minutes. Persisting to the
     * data store is best-effort: any Throwable is swallowed, so a storage problem cannot stop the
     * teleport that triggered this call. The method is also passed to the teleport queue as a
     * callback.
     */
    private void saveBack(Player p) {
        plugin.getRuntime().lastLocation.put(p.getUniqueId(),
                new RuntimeState.LocationRecord(p.getLocation().clone(), System.currentTimeMillis()));
        try { plugin.getDataStore().setLastLocation(p.getUniqueId(), p.getLocation()); } catch (Throwable ignored) {}
    }

    /**
     * Returns the sender as a Player, or null after telling a non-player sender why. Every caller
     * returns true on null so that Bukkit does not print usage text as well.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player p) return p;
        msg(sender, "&cThis command can only be used in-game.");
        return null;
    }

    /**
     * Looks up a player by full name through Bukkit.getPlayerExact, which avoids the partial
     * matching of Bukkit.getPlayer, so '/kick St' cannot hit a player named Steve. Null input
     * gives null, which callers report as 'not online'.
     */
    private Player getOnlinePlayerExact(String name) {
        if (name == null) return null;
        return Bukkit.getPlayerExact(name);
    }

    /** returns true if target is exempt from the given action. */
    private boolean isExempt(Player target, String action) {
        // There are three groups. Kick, ban and mute accept either the shared punish exemption or
        // the action-specific node. Invsee, endersee and enderchest accept only their own node.
        // Any other action is never exempt. The action is lower-cased first, so 'Ban' checks
        // megaessentials.exempt.punish or megaessentials.exempt.ban. Only an online Player can be
        // tested, so callers skip this check for offline targets.
        if (target == null || action == null) return false;
        String a = action.toLowerCase(Locale.ROOT);
        if (a.equals("kick") || a.equals("ban") || a.equals("mute")) {
            return target.hasPermission("megaessentials.exempt.punish") || target.hasPermission("megaessentials.exempt." + a);
        }
        if (a.equals("invsee") || a.equals("endersee") || a.equals("enderchest")) {
            return target.hasPermission("megaessentials.exempt." + a);
        }
        return false;
    }

    /** Whether sender has override permission to target exempts. */
    private boolean canOverrideExempt(CommandSender sender) {
        // Each exempt-aware command checks this after isExempt, so the override node lets staff
        // act on exempt targets. A null sender yields false.
        return sender != null && sender.hasPermission("megaessentials.exempt.override");
    }

    /**
     * Central permission requirements per command.
     * These are checked BEFORE args validation so help/usage output can't bypass restrictions.
     */
    private String[] basePerms(String cmd) {
        // onCommand applies this gate before any handler runs. The array goes to Perms.hasAny, and
        // a sender passes with any one listed node. Because '.others' and admin nodes are listed
        // too, a holder of only such a node gets past this gate; the finer per-target checks
        // happen inside the handlers. Lookup uses the command's registered name, so aliases share
        // their parent command's entry.
        return switch (cmd) {
            // moderation
            case "kick" -> new String[]{"megaessentials.kick", "megaessentials.moderation.kick"};
            case "ban" -> new String[]{"megaessentials.ban", "megaessentials.moderation.ban"};
            // Holders of plain megaessentials.ban may also tempban, since that node is listed
            // here.
            case "tempban" -> new String[]{"megaessentials.tempban", "megaessentials.ban", "megaessentials.moderation.tempban", "megaessentials.moderation.ban"};
            case "unban" -> new String[]{"megaessentials.unban", "megaessentials.moderation.unban"};
            case "mute" -> new String[]{"megaessentials.mute", "megaessentials.moderation.mute"};
            case "unmute" -> new String[]{"megaessentials.unmute", "megaessentials.moderation.unmute"};
            case "spawn" -> new String[]{"megaessentials.spawn", "megaessentials.teleport.spawn"};
            case "setspawn" -> new String[]{"megaessentials.setspawn", "megaessentials.teleport.setspawn"};
            // The others and admin nodes are included so staff who may open other players' homes
            // pass the gate; cmdHome checks those nodes again before acting on another player.
            case "home" -> new String[]{"megaessentials.home", "megaessentials.homes.use", "megaessentials.home.others", "megaessentials.homes.other", "megaessentials.homes.admin"};
            case "sethome" -> new String[]{"megaessentials.sethome", "megaessentials.homes.set"};
            case "delhome" -> new String[]{"megaessentials.delhome", "megaessentials.homes.delete"};
            case "renamehome" -> new String[]{"megaessentials.renamehome", "megaessentials.homes.rename"};
            case "back" -> new String[]{"megaessentials.back", "megaessentials.teleport.back"};

            // teleports
            case "tp" -> new String[]{"megaessentials.tp", "megaessentials.teleport.tp", "megaessentials.tp.others"};
            case "tphere" -> new String[]{"megaessentials.tphere", "megaessentials.teleport.tphere"};
            case "tpa" -> new String[]{"megaessentials.tpa", "megaessentials.teleport.tpa"};
            case "tpaccept" -> new String[]{"megaessentials.tpaccept", "megaessentials.teleport.tpaccept", "megaessentials.tpa", "megaessentials.teleport.tpa"};
            case "tpdeny" -> new String[]{"megaessentials.tpdeny", "megaessentials.teleport.tpdeny", "megaessentials.tpa", "megaessentials.teleport.tpa"};
            case "tpacancel" -> new String[]{"megaessentials.tpacancel", "megaessentials.teleport.tpacancel", "megaessentials.tpa", "megaessentials.teleport.tpa"};

            // chat
            case "msg" -> new String[]{"megaessentials.msg", "megaessentials.chat.msg"};
            case "reply" -> new String[]{"megaessentials.reply", "megaessentials.chat.reply", "megaessentials.msg", "megaessentials.chat.msg"};

            // utility
            case "fly" -> new String[]{"megaessentials.fly", "megaessentials.utility.fly", "megaessentials.fly.others"};
            case "god" -> new String[]{"megaessentials.god", "megaessentials.utility.god", "megaessentials.god.others"};
            case "vanish" -> new String[]{"megaessentials.vanish", "megaessentials.utility.vanish", "megaessentials.vanish.others", "megaessentials.vanish.see"};
            case "invsee" -> new String[]{"megaessentials.invsee", "megaessentials.utility.invsee"};
            case "enderchest" -> new String[]{"megaessentials.enderchest", "megaessentials.utility.enderchest", "megaessentials.enderchest.others"};
            case "clearinv" -> new String[]{"megaessentials.clearinv", "megaessentials.utility.clearinv", "megaessentials.clearinv.others"};
            case "heal" -> new String[]{"megaessentials.heal", "megaessentials.utility.heal", "megaessentials.heal.others"};
            case "feed" -> new String[]{"megaessentials.feed", "megaessentials.utility.feed", "megaessentials.feed.others"};
            case "workbench" -> new String[]{"megaessentials.workbench", "megaessentials.utility.workbench"};
            case "trash" -> new String[]{"megaessentials.trash", "megaessentials.utility.trash"};
            // The shortcut lists mix mode-specific, letter-suffix, generic and '.others' nodes.
            // cmdGamemodeShortcut then checks the narrower subset that fits self use or use on
            // another player.
            case "gmc" -> new String[]{"megaessentials.gamemode.creative", "megaessentials.gamemode.c", "megaessentials.gamemode", "megaessentials.gamemode.creative.others", "megaessentials.gamemode.others"};
            case "gms" -> new String[]{"megaessentials.gamemode.survival", "megaessentials.gamemode.s", "megaessentials.gamemode", "megaessentials.gamemode.survival.others", "megaessentials.gamemode.others"};
            case "gma" -> new String[]{"megaessentials.gamemode.adventure", "megaessentials.gamemode.a", "megaessentials.gamemode", "megaessentials.gamemode.adventure.others", "megaessentials.gamemode.others"};
            case "gmsp" -> new String[]{"megaessentials.gamemode.spectator", "megaessentials.gamemode.sp", "megaessentials.gamemode", "megaessentials.gamemode.spectator.others", "megaessentials.gamemode.others"};

            // economy and misc
            case "balance" -> new String[]{"megaessentials.balance", "megaessentials.balance.others"};
            case "pay" -> new String[]{"megaessentials.pay"};
            case "eco" -> new String[]{"megaessentials.eco"};
            case "shop" -> new String[]{"megaessentials.shop"};
            case "link" -> new String[]{"megaessentials.link"};
            case "maintenance" -> new String[]{"megaessentials.maintenance"};
            case "afk" -> new String[]{"megaessentials.afk"};
            case "nick" -> new String[]{"megaessentials.nick"};
            case "realname" -> new String[]{"megaessentials.realname"};
            case "ping" -> new String[]{"megaessentials.ping"};
            case "serverstats" -> new String[]{"megaessentials.serverstats"};
            case "trade" -> new String[]{"megaessentials.trade"};
            case "sell" -> new String[]{"megaessentials.sell"};
            case "baltop", "moneytop", "richlist" -> new String[]{"megaessentials.baltop"};
            case "ecohist" -> new String[]{"megaessentials.ecohist", "megaessentials.ecohist.others"};
            case "report" -> new String[]{"megaessentials.report"};
            case "reports" -> new String[]{"megaessentials.reports.manage"};
            case "warn" -> new String[]{"megaessentials.warn"};
            case "warns" -> new String[]{"megaessentials.warns"};
            case "delwarn" -> new String[]{"megaessentials.delwarn"};
            case "freeze" -> new String[]{"megaessentials.freeze"};
            case "ignore", "ignorelist" -> new String[]{"megaessentials.ignore"};
            case "msgtoggle" -> new String[]{"megaessentials.msgtoggle"};
            case "socialspy" -> new String[]{"megaessentials.socialspy"};
            case "helpme" -> new String[]{"megaessentials.helpme"};
            case "sudo" -> new String[]{"megaessentials.sudo"};
            case "spy" -> new String[]{"megaessentials.spy"};
            case "tppos" -> new String[]{"megaessentials.tp"};
            case "tpworld" -> new String[]{"megaessentials.tp"};
            case "hat" -> new String[]{"megaessentials.hat"};
            case "skull" -> new String[]{"megaessentials.skull"};
            case "itemname" -> new String[]{"megaessentials.itemname"};
            case "itemlore" -> new String[]{"megaessentials.itemlore"};
            case "speed" -> new String[]{"megaessentials.speed", "megaessentials.speed.others"};
            case "invsave" -> new String[]{"megaessentials.invsave"};
            case "invload" -> new String[]{"megaessentials.invload"};
            // Either the save node or the load node is enough to list saved inventories.
            case "invsaves" -> new String[]{"megaessentials.invsave", "megaessentials.invload"};
            case "seen" -> new String[]{"megaessentials.seen", "megaessentials.seen.ip"};
            case "playtime" -> new String[]{"megaessentials.playtime", "megaessentials.playtime.others"};
            case "shopset" -> new String[]{"megaessentials.shopset"};
            // Shop history is gated by the plain shop node rather than a node of its own.
            case "shophistory" -> new String[]{"megaessentials.shop"};
            case "ecoadmin" -> new String[]{"megaessentials.ecoadmin"};
            case "pvpzone" -> new String[]{"megaessentials.pvpzone"};
            case "dimensionlock", "dimlock" -> new String[]{"megaessentials.dimensionlock"};
            // /mel covers both reload and status, and the whole command is gated by the reload
            // node.
            case "mel" -> new String[]{"megaessentials.reload"};
            case "broadcast" -> new String[]{"megaessentials.broadcast"};
            case "staffchat" -> new String[]{"megaessentials.staffchat"};
            // These aliases end up in cmdEnderChest and admit holders of the general ender chest
            // nodes; opening someone else's chest is checked again inside that method.
            case "ec" -> new String[]{"megaessentials.ec", "megaessentials.enderchest", "megaessentials.utility.enderchest"};
            case "endersee" -> new String[]{"megaessentials.endersee", "megaessentials.enderchest.others", "megaessentials.enderchest", "megaessentials.utility.enderchest"};
            case "anvil" -> new String[]{"megaessentials.anvil"};
            case "gamemode" -> new String[]{"megaessentials.gamemode", "megaessentials.utility.gamemode"};
            case "homes" -> new String[]{"megaessentials.homes"};
            case "warp" -> new String[]{"megaessentials.warp"};
            case "warps" -> new String[]{"megaessentials.warps"};
            case "setwarp" -> new String[]{"megaessentials.setwarp"};
            case "delwarp" -> new String[]{"megaessentials.delwarp"};
            case "rtp" -> new String[]{"megaessentials.rtp"};
            case "rules" -> new String[]{"megaessentials.rules"};
            default -> new String[0]; // unknown command -> no perm requirement (will be unknown later)
        };
    }

    /**
     * Entry point for every registered command. The switch uses command.getName(), not the typed
     * label, so an alias reaches the same branch as its parent. The permission gate runs before
     * any argument checks, so senders without access never see usage output. Each branch returns
     * its handler's result, and false makes Bukkit print the command's usage.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);

        String[] base = basePerms(name);
        // An empty array, as returned for an unknown name, skips the gate entirely.
        if (base != null && base.length > 0 && !Perms.hasAny(sender, base)) {
            msg(sender, "&cYou don't have permission to use &f" + name + "&c.");
            return true;
        }

        // Catch handler exceptions so the error is logged and the sender gets a message.
        try {
            // Only dispatch sits inside the try; a permission denial above never reaches it.
            return switch (name) {
                case "kick" -> cmdKick(sender, args);
                case "ban" -> cmdBan(sender, args);
                case "tempban" -> cmdTempban(sender, args);
                case "unban" -> cmdUnban(sender, args);
                case "mute" -> cmdMute(sender, args);
                case "unmute" -> cmdUnmute(sender, args);
                case "broadcast" -> cmdBroadcast(sender, args);
                case "staffchat" -> cmdStaffChat(sender, args);
                case "spawn" -> cmdSpawn(sender);
                case "setspawn" -> cmdSetSpawn(sender);
                case "sethome" -> cmdSetHome(sender, args);
                case "home" -> cmdHome(sender, args);
                case "homes" -> cmdHomes(sender);
                case "delhome" -> cmdDelHome(sender, args);
                case "renamehome" -> cmdRenameHome(sender, args);
                case "back" -> cmdBack(sender);
                case "tp" -> cmdTp(sender, args);
                case "tphere" -> cmdTpHere(sender, args);
                case "tpa" -> cmdTpa(sender, args);
                case "tpaccept" -> cmdTpAccept(sender);
                case "tpdeny" -> cmdTpDeny(sender);
                case "tpacancel" -> cmdTpCancel(sender);
                case "msg" -> cmdMsg(sender, args);
                case "reply" -> cmdReply(sender, args);

                case "fly" -> cmdFly(sender, args);
                case "vanish" -> cmdVanish(sender, args);
                case "god" -> cmdGod(sender, args);
                case "invsee" -> cmdInvSee(sender, args);
                case "enderchest", "endersee", "ec" -> cmdEnderChest(sender, args);
                case "anvil" -> cmdAnvil(sender);
                case "clearinv" -> cmdClearInv(sender, args);
                case "heal" -> cmdHeal(sender, args);
                case "feed" -> cmdFeed(sender, args);
                case "workbench" -> cmdWorkbench(sender);
                case "trash" -> cmdTrash(sender);
                case "gmc", "gms", "gma", "gmsp" -> cmdGamemodeShortcut(sender, name, args);
                case "gamemode" -> cmdGamemode(sender, args);

                case "warp" -> cmdWarp(sender, args);
                case "warps" -> cmdWarps(sender);
                case "setwarp" -> cmdSetWarp(sender, args);
                case "delwarp" -> cmdDelWarp(sender, args);
                case "rtp" -> cmdRtp(sender);
                case "rules" -> cmdRules(sender);

                case "balance" -> cmdBalance(sender, args);
                case "pay" -> cmdPay(sender, args);
                case "eco" -> cmdEco(sender, args);
                case "shop" -> cmdShop(sender, args);
                case "link" -> cmdLink(sender, args);
                case "maintenance" -> cmdMaintenance(sender, args);
                case "afk" -> cmdAfk(sender, args);
                case "nick" -> cmdNick(sender, args);
                case "realname" -> cmdRealname(sender, args);
                case "ping" -> cmdPing(sender, args);
                case "serverstats" -> cmdServerstats(sender);
                // These names go to the delegated handlers. The lower-cased registered name is
                // passed as the label, so a handler must include exactly that name in labels();
                // otherwise handleDelegated returns false and Bukkit shows usage.
                case "trade", "sell", "baltop", "moneytop", "richlist", "ecohist", "report", "reports", "warn", "warns", "delwarn", "freeze", "ignore", "ignorelist", "msgtoggle", "socialspy", "helpme", "sudo", "spy", "tppos", "tpworld", "hat", "skull", "itemname", "itemlore", "speed", "invsave", "invload", "invsaves", "seen", "playtime", "shopset", "shophistory", "ecoadmin" -> handleDelegated(name, sender, args);
                case "pvpzone" -> cmdPvpZone(sender, args);
                case "dimensionlock", "dimlock" -> cmdDimensionLock(sender, args);
                case "mel" -> cmdMel(sender, args);
                // Reached for a name bound in registerAll that has no case here.
                default -> false;
            };
        } catch (Exception ex) {
            // Only the message is logged as a warning; the full stack trace goes to standard error
            // through printStackTrace. Returning true after the error reply stops Bukkit from
            // adding usage text.
            plugin.getLogger().warning("Command error (" + name + ")" + (ex.getMessage() == null ? "" : ": " + ex.getMessage()));
            ex.printStackTrace();
            msg(sender, "&cAn internal error occurred running this command.");
            return true;
        }
    }

    /* --------------------- Moderation --------------------- */

    private boolean cmdKick(CommandSender sender, String[] args) {
        // Kicks an online player by exact name. Exemption is checked before the kick, and
        // canOverrideExempt lets a holder of megaessentials.exempt.override kick an exempt player
        // anyway. The disconnect text comes from buildKickScreen. The Discord report runs last
        // inside a catch-all, so a failed notification never turns a completed kick into an error
        // reply.
        if (!moduleEnabled("moderation")) {
            msg(sender, "&cModeration commands are disabled.");
            return true;
        }
        if (args.length < 1) { msg(sender, "&cUsage: /kick <player> [reason]"); return true; }
        Player target = getOnlinePlayerExact(args[0]);
        if (target == null) { msg(sender, "&cThat player is not online."); return true; }
        if (isExempt(target, "kick") && !canOverrideExempt(sender)) {
            msg(sender, "&cYou can't kick that user (exempt). "); return true;
        }
        // Everything after the name becomes the reason: '/kick Steve spamming in chat' yields
        // 'spamming in chat'. With no reason the configured default is used.
        String reason = args.length >= 2 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                : plugin.getConfig().getString("moderation.kick-default-reason", "Kicked by a staff member.");
        String by = (sender == null ? "Console" : sender.getName());
        target.kick(TextUtil.component(buildKickScreen(by, reason)));
        msg(sender, "&aKicked &f" + target.getName() + "&a.");
        try { if (plugin.getDiscord() != null) plugin.getDiscord().sendModeration("Kick", sender.getName(), target.getName(), reason); } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Bans by name, so the target need not be online or ever have joined. Exemption can be tested
     * only when the player is online, so an offline exempt player is banned without that check.
     * The ban entry is added first and an online target is kicked afterwards, so the name is
     * already on the ban list when the player is disconnected.
     */
    private boolean cmdBan(CommandSender sender, String[] args) {
        if (!moduleEnabled("moderation")) {
            msg(sender, "&cModeration commands are disabled.");
            return true;
        }
        if (args.length < 1) { msg(sender, "&cUsage: /ban <player> [reason]"); return true; }
        String name = args[0];
        String reason = args.length >= 2 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                : plugin.getConfig().getString("moderation.ban-default-reason", "Banned by a staff member.");
        Date now = new Date();
        Player online = getOnlinePlayerExact(name);
        if (online != null && isExempt(online, "ban") && !canOverrideExempt(sender)) {
            msg(sender, "&cYou can't ban that user (exempt). ");
            return true;
        }
        // A null expiry date makes the ban permanent; the sender's name is recorded as the ban
        // source.
        Bukkit.getBanList(BanList.Type.NAME).addBan(name, reason, null, sender.getName());
        if (online != null) online.kick(TextUtil.component(buildBanScreen(plugin, sender.getName(), reason, now, null)));
        msg(sender, "&aBanned &f" + name + "&a.");
        try { if (plugin.getDiscord() != null) plugin.getDiscord().sendModeration("Ban", sender.getName(), name, reason); } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Works like cmdBan but with an expiry. The duration must parse to a positive number of
     * milliseconds, so parseDuration's -1 for bad input is rejected along with a zero total.
     * Example: '/tempban Steve 2d Griefing' gives durationMs 172,800,000, an expiry two days from
     * now, and the reason 'Griefing'.
     */
    private boolean cmdTempban(CommandSender sender, String[] args) {
        if (!moduleEnabled("moderation")) {
            msg(sender, "&cModeration commands are disabled.");
            return true;
        }
        if (args.length < 2) {
            msg(sender, "&cUsage: /tempban <player> <duration> [reason]");
            msg(sender, "&7Example: &f/tempban Steve 2d Griefing");
            return true;
        }
        String name = args[0];
        String durationRaw = args[1];
        long durationMs = parseDuration(durationRaw);
        if (durationMs <= 0) { msg(sender, "&cInvalid duration. Use formats like 10m, 2h, 3d, 1w."); return true; }

        String reason = args.length >= 3 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                : plugin.getConfig().getString("moderation.ban-default-reason", "Banned by a staff member.");
        // The same 'now' feeds both the expiry and the ban screen's date, so the two agree.
        Date now = new Date();
        Date expires = new Date(now.getTime() + durationMs);
        Player online = getOnlinePlayerExact(name);
        if (online != null && isExempt(online, "ban") && !canOverrideExempt(sender)) {
            msg(sender, "&cYou can't ban that user (exempt).");
            return true;
        }
        Bukkit.getBanList(BanList.Type.NAME).addBan(name, reason, expires, sender.getName());
        if (online != null) online.kick(TextUtil.component(buildBanScreen(plugin, sender.getName(), reason, now, expires)));
        // The duration is echoed as typed, not normalised, so '90m' stays '90m' rather than
        // becoming '1h 30m'.
        msg(sender, "&aTemporarily banned &f" + name + "&a for &f" + durationRaw + "&a.");
        try {
            if (plugin.getDiscord() != null) plugin.getDiscord().sendModeration("Tempban", sender.getName(), name, reason + " (" + durationRaw + ")");
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Renders the ban message shown at disconnect. Configured lines are joined with newlines, and
     * then the placeholders {date}, {by}, {reason}, {expires} and {appeal} are replaced; an absent
     * or empty 'moderation.ban-screen-lines' falls back to the built-in lines. Colour codes are
     * translated after substitution, so '&' codes inside a reason are coloured too. The method is
     * static, so callers without a router instance can build the same screen.
     */
    public static String buildBanScreen(MegaEssentialsLite plugin, String by, String reason, Date banDate, Date expires) {
        List<String> lines = plugin.getConfig().getStringList("moderation.ban-screen-lines");
        if (lines == null || lines.isEmpty()) {
            lines = Arrays.asList("&c&lConnection Lost", "&cYou are banned from this server!", "",
                    "&7Banned on: &f{date}", "&7Banned by: &f{by}", "&7Reason: &f{reason}", "",
                    "&7Expires in: &f{expires}", "&7Appeal at: &b{appeal}");
        }
        String appeal = plugin.getConfig().getString("moderation.appeal-link", "https://appeals.example/discord");
        // The ban date uses the JVM's default time zone and shows only the day.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(banDate);
        // Remaining time is measured when the screen is rendered. For a fresh 2d ban rendered 3 ms
        // after the expiry was computed, 172,799,997 ms becomes 172,799 s, which formatTimeLeft
        // shows as '1d 23h 59m 59s'.
        String expiresStr = (expires == null ? "Never" : formatTimeLeft(expires.getTime() - System.currentTimeMillis()));
        String joined = String.join("\n", lines)
                .replace("{date}", dateStr)
                .replace("{by}", by == null ? "Console" : by)
                .replace("{reason}", reason == null ? "No reason provided." : reason)
                .replace("{expires}", expiresStr)
                .replace("{appeal}", appeal);
        return ChatColor.translateAlternateColorCodes('&', joined);
    }

    /**
     * Kick counterpart of buildBanScreen with only {by} and {reason}; an empty
     * 'moderation.kick-screen-lines' list falls back to the built-in layout.
     */
    private String buildKickScreen(String by, String reason) {
        List<String> lines = plugin.getConfig().getStringList("moderation.kick-screen-lines");
        if (lines == null || lines.isEmpty()) {
            lines = Arrays.asList("&c&lDisconnected",
                    "&7You were kicked from the server.",
                    "",
                    "&7By: &f{by}",
                    "&7Reason: &f{reason}");
        }
        String joined = String.join("\n", lines)
                .replace("{by}", by == null ? "Console" : by)
                .replace("{reason}", reason == null ? "No reason provided." : reason);
        return ChatColor.translateAlternateColorCodes('&', joined);
    }

    /**
     * Formats milliseconds as space-separated day, hour, minute and second parts, dropping zero
     * parts and truncating sub-second remainders. Example: 3,723,000 ms is 3,723 s, which splits
     * into 0 d, 1 h, 2 m and 3 s and gives the text '1h 2m 3s'. Zero or negative input prints
     * '0s'.
     */
    public static String formatTimeLeft(long ms) {
        if (ms <= 0) return "0s";
        long seconds = ms / 1000;
        long d = seconds / 86400; seconds %= 86400;
        long h = seconds / 3600; seconds %= 3600;
        long m = seconds / 60; seconds %= 60;
        StringBuilder sb = new StringBuilder();
        if (d > 0) sb.append(d).append("d ");
        if (h > 0) sb.append(h).append("h ");
        if (m > 0) sb.append(m).append("m ");
        // Seconds are printed when non-zero or when nothing else was printed, so 60,000 ms gives
        // '1m' but 500 ms gives '0s'.
        if (seconds > 0 || sb.length() == 0) sb.append(seconds).append("s");
        return sb.toString().trim();
    }

    /**
     * Turns duration text into milliseconds, or -1 when the text cannot be used. Input is trimmed
     * and lower-cased, so '2H' equals '2h'. A bare number means minutes: '30' gives 1,800,000.
     * Otherwise the text must consist entirely of number-unit pairs using w, d, h, m or s, which
     * are summed: '1h30m' gives 3,600,000 + 1,800,000 = 5,400,000.
     */
    public static long parseDuration(String raw) {
        if (raw == null || raw.isBlank()) return -1;
        raw = raw.trim().toLowerCase(Locale.ROOT);
        if (raw.matches("\\d+")) {
            try { return Long.parseLong(raw) * 60_000L; } catch (NumberFormatException ignored) { return -1; }
        }
        Matcher m = Pattern.compile("(\\d+)([wdhms])").matcher(raw);
        long total = 0;
        // Matched characters are counted so that text with anything between or after the pairs is
        // refused. '1h30x' matches only '1h', consuming 2 of 5 characters, so the result is -1;
        // '1h 30m' fails on the space.
        int consumed = 0;
        while (m.find()) {
            long value = Long.parseLong(m.group(1));
            consumed += m.group(0).length();
            total += switch (m.group(2).charAt(0)) {
                case 'w' -> value * 604_800_000L;
                case 'd' -> value * 86_400_000L;
                case 'h' -> value * 3_600_000L;
                case 'm' -> value * 60_000L;
                case 's' -> value * 1_000L;
                default -> 0L;
            };
        }
        // A total of zero, as from '0m', is also reported as -1, so callers can treat any value at
        // or below 0 as invalid.
        return consumed == raw.length() && total > 0 ? total : -1;
    }

    /**
     * Pardons the name on Bukkit's name ban list and sends a Discord report with no reason text.
     */
    private boolean cmdUnban(CommandSender sender, String[] args) {
        if (!moduleEnabled("moderation")) { msg(sender, "&cModeration commands are disabled."); return true; }
        if (args.length < 1) { msg(sender, "&cUsage: /unban <player>"); return true; }
        String name = args[0];
        Bukkit.getBanList(BanList.Type.NAME).pardon(name);
        msg(sender, "&aUnbanned &f" + name + "&a.");
        try { if (plugin.getDiscord() != null) plugin.getDiscord().sendModeration("Unban", sender.getName(), name, null); } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Mutes by name for a number of minutes, stored as an absolute end time. The second argument
     * is tried first as a duration, then as a plain integer, and otherwise counts as the start of
     * the reason. Exemption is checked only for an online target. The mute is stored before the
     * target is told, and the Discord report runs last with its errors swallowed.
     */
    private boolean cmdMute(CommandSender sender, String[] args) {
        if (!moduleEnabled("moderation")) { msg(sender, "&cModeration commands are disabled."); return true; }
        if (args.length < 1) { msg(sender, "&cUsage: /mute <player> [minutes] [reason]"); return true; }
        // getOfflinePlayer resolves by name even for players who are not online, so muting works
        // on offline players.
        OfflinePlayer off = Bukkit.getOfflinePlayer(args[0]);
        if (off.getUniqueId() == null) { msg(sender, "&cUnknown player."); return true; }

        int defaultMinutes = plugin.getConfig().getInt("moderation.mute.default-minutes", 10);
        int minutes = defaultMinutes;
        int reasonStartIndex = 1;
        // Worked cases: '/mute Steve 2h spam' gives 7,200,000 ms / 60,000 = 120 minutes and the
        // reason 'spam'. '/mute Steve 15' reads 15 as minutes through parseDuration. '/mute Steve
        // being rude' fails both parses, keeps the configured default and uses 'being rude' as the
        // reason.
        if (args.length >= 2) {
            long parsedDuration = parseDuration(args[1]);
            if (parsedDuration > 0) {
                // Durations under a minute round down to zero and are raised to one: '30s' is
                // 30,000 / 60,000 = 0, so the mute lasts one minute.
                minutes = (int) Math.max(1L, parsedDuration / 60_000L);
                reasonStartIndex = 2;
            } else {
                // Reached for numbers parseDuration refuses, such as '0' (zero total) or '-5' (no
                // unit pair). Math.max turns both into one minute, and they are still consumed as
                // the duration argument.
                try {
                    minutes = Math.max(1, Integer.parseInt(args[1]));
                    reasonStartIndex = 2;
                } catch (NumberFormatException ignored) {
                    minutes = defaultMinutes;
                    reasonStartIndex = 1;
                }
            }
        }
        String reason = "";
        if (args.length > reasonStartIndex) {
            reason = String.join(" ", Arrays.copyOfRange(args, reasonStartIndex, args.length));
        }
        // 60L forces long arithmetic, so a large minute count does not overflow int before it is
        // added to the clock.
        long until = System.currentTimeMillis() + (minutes * 60L * 1000L);
        if (off.isOnline() && off.getPlayer() != null && isExempt(off.getPlayer(), "mute") && !canOverrideExempt(sender)) {
            msg(sender, "&cYou can't mute that user (exempt). "); return true;
        }
        plugin.getDataStore().setMute(off.getUniqueId(), until, reason);
        if (off.isOnline() && off.getPlayer() != null) {
            off.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&',
                    "&cYou have been muted for &f" + minutes + "m&c. &7" + (reason.isBlank() ? "" : "(" + reason + ")")));
        }
        msg(sender, "&aMuted &f" + off.getName() + "&a for &f" + minutes + "m&a.");
        try {
            if (plugin.getDiscord() != null) {
                String r = (reason == null || reason.isBlank()) ? (minutes + "m") : (minutes + "m - " + reason);
                plugin.getDiscord().sendModeration("Mute", sender.getName(), off.getName(), r);
            }
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Clears a stored mute by UUID. This works for offline players, and nothing is sent to the
     * target.
     */
    private boolean cmdUnmute(CommandSender sender, String[] args) {
        if (!moduleEnabled("moderation")) { msg(sender, "&cModeration commands are disabled."); return true; }
        if (args.length < 1) { msg(sender, "&cUsage: /unmute <player>"); return true; }
        OfflinePlayer off = Bukkit.getOfflinePlayer(args[0]);
        if (off.getUniqueId() == null) { msg(sender, "&cUnknown player."); return true; }
        plugin.getDataStore().unmute(off.getUniqueId());
        msg(sender, "&aUnmuted &f" + off.getName() + "&a.");
        try { if (plugin.getDiscord() != null) plugin.getDiscord().sendModeration("Unmute", sender.getName(), off.getName(), null); } catch (Throwable ignored) {}
        return true;
    }

    /* ---------------- Teleports & Homes ---------------- */

    private boolean cmdSpawn(CommandSender sender) {
        // Sends the player to the configured spawn through the teleport queue, with saveBack as
        // the queue's callback. A spawn whose world is not loaded is treated the same as no spawn.
        if (!moduleEnabled("teleports")) { msg(sender, "&cTeleport commands are disabled."); return true; }
        Player p = requirePlayer(sender); if (p == null) return true;
        Location spawn = getSpawn();
        if (spawn == null) { msg(sender, "&cSpawn isn't set yet. Staff can use /setspawn."); return true; }
        plugin.getTeleportQueue().queue(p, spawn, "&aTeleported to spawn.", this::saveBack);
        return true;
    }

    /**
     * Writes the sender's position into the main config and saves it immediately, so getSpawn
     * reads it back on the next /spawn without a reload. A location without a world is stored
     * under the name 'world'.
     */
    private boolean cmdSetSpawn(CommandSender sender) {
        if (!moduleEnabled("teleports")) { msg(sender, "&cTeleport commands are disabled."); return true; }
        Player p = requirePlayer(sender); if (p == null) return true;
        Location l = p.getLocation();
        FileConfiguration c = plugin.getConfig();
        c.set("spawn.world", (l.getWorld() == null ? "world" : l.getWorld().getName()));
        c.set("spawn.x", l.getX());
        c.set("spawn.y", l.getY());
        c.set("spawn.z", l.getZ());
        c.set("spawn.yaw", l.getYaw());
        c.set("spawn.pitch", l.getPitch());
        plugin.saveConfig();
        msg(sender, "&aSpawn set.");
        return true;
    }

    /**
     * Rebuilds the spawn from config on every call. It returns null when 'spawn.world' is missing
     * or names a world that is not loaded; missing coordinates read as 0.
     */
    private Location getSpawn() {
        FileConfiguration c = plugin.getConfig();
        String world = c.getString("spawn.world", null);
        if (world == null) return null;
        World w = Bukkit.getWorld(world);
        if (w == null) return null;
        double x = c.getDouble("spawn.x");
        double y = c.getDouble("spawn.y");
        double z = c.getDouble("spawn.z");
        float yaw = (float) c.getDouble("spawn.yaw");
        float pitch = (float) c.getDouble("spawn.pitch");
        return new Location(w, x, y, z, yaw, pitch);
    }

    /**
     * Creates or overwrites a home under a lower-cased name, 'home' by default. The limit is not
     * applied when the name already exists, so a player at the limit can still move an existing
     * home. Example with a limit of 3 and homes a, b and c: '/sethome a' succeeds and '/sethome d'
     * is refused. megaessentials.homes.bypasslimit skips the limit entirely.
     */
    private boolean cmdSetHome(CommandSender sender, String[] args) {
        if (!moduleEnabled("homes")) { msg(sender, "&cHomes are disabled."); return true; }
        Player p = requirePlayer(sender); if (p == null) return true;
        String homeName = (args.length >= 1 ? args[0] : "home").toLowerCase(Locale.ROOT);
        // The per-player limit comes from getMaxHomes on the plugin's permission helper.
        int maxHomes = plugin.getLuckPerms().getMaxHomes(p.getUniqueId());
        Map<String, Location> existing = plugin.getDataStore().getHomes(p.getUniqueId());
        if (!p.hasPermission("megaessentials.homes.bypasslimit") && !existing.containsKey(homeName) && existing.size() >= maxHomes) {
            msg(sender, "&cYou have reached your home limit (&f" + maxHomes + "&c)."); return true;
        }
        plugin.getDataStore().setHome(p.getUniqueId(), homeName, p.getLocation());
        msg(sender, "&aHome &f" + homeName + "&a set.");
        return true;
    }

    /**
     * Works out whose home to use by trying these forms in order. No arguments lists the sender's
     * homes. 'player:home' targets another player for holders of a staff node. A single argument
     * naming another online player lists that player's homes for staff. Two arguments with a staff
     * node mean player, then home. Anything else is one of the sender's own homes. So for staff,
     * '/home Steve' lists Steve's homes while Steve is online, but falls through to the sender's
     * own home 'steve' when he is not.
     */
    private boolean cmdHome(CommandSender sender, String[] args) {
        if (!moduleEnabled("homes")) { msg(sender, "&cHomes are disabled."); return true; }
        Player p = requirePlayer(sender); if (p == null) return true;

        if (args.length == 0) {
            java.util.Set<String> names = plugin.getDataStore().getHomeNames(p.getUniqueId());
            if (names == null || names.isEmpty()) {
                msg(sender, "&cYou have no homes set. Use &e/sethome <name>&c.");
                return true;
            }
            List<String> sorted = new ArrayList<>(names);
            sorted.sort(String.CASE_INSENSITIVE_ORDER);
            msg(sender, "&6Your homes &7(" + sorted.size() + "):");
            msg(sender, "&7Use &e/home <name>&7 to teleport.");
            msg(sender, "&f" + String.join("&7, &f", sorted));
            return true;
        }
        java.util.UUID targetUuid;
        String homeName;

        // The colon form goes through getOfflinePlayer, so an offline owner's homes can be
        // reached; the other forms need the owner online.
        if (args.length >= 1 && args[0].contains(":")) {
            if (!(sender.hasPermission("megaessentials.home.others") || sender.hasPermission("megaessentials.homes.other") || sender.hasPermission("megaessentials.homes.admin"))) {
                msg(sender, "&cYou don't have permission to open other players' homes this way."); return true;
            }
            String[] split = args[0].split(":", 2);
            String targetName = split[0];
            String targetHome = (split.length > 1 ? split[1] : "home");
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
            if (target == null || target.getUniqueId() == null) { msg(sender, "&cUnknown player."); return true; }
            Location other = plugin.getDataStore().getHome(target.getUniqueId(), targetHome.toLowerCase(Locale.ROOT));
            if (other == null) { msg(sender, "&cHome &f" + targetHome + "&c not found for &f" + targetName + "&c."); return true; }
            plugin.getTeleportQueue().queue(p, other, "&aTeleported to &f" + targetName + "&a's home &f" + targetHome + "&a.", this::saveBack);
            return true;
        }

        // When the single argument is the sender's own name or not an online player, execution
        // continues below and the argument is used as a home name.
        if (args.length >= 1 && (sender.hasPermission("megaessentials.homes.other") || sender.hasPermission("megaessentials.homes.admin") || sender.hasPermission("megaessentials.home.others"))) {
            Player target = getOnlinePlayerExact(args[0]);
            if (target != null && !target.getUniqueId().equals(p.getUniqueId())) {
                targetUuid = target.getUniqueId();
                if (args.length == 1) {
                    java.util.Set<String> names = plugin.getDataStore().getHomeNames(targetUuid);
                    if (names == null || names.isEmpty()) {
                        msg(sender, "&cThat player has no homes."); return true;
                    }
                    List<String> sorted = new ArrayList<>(names);
                    sorted.sort(String.CASE_INSENSITIVE_ORDER);
                    msg(sender, "&6" + target.getName() + "'s homes &7(" + sorted.size() + "):");
                    msg(sender, "&7Use &e/home " + target.getName() + " <name>&7 to teleport.");
                    msg(sender, "&f" + String.join("&7, &f", sorted));
                    return true;
                }
            }
        }

        // The target defaults to the sender and changes only in the two-argument staff form.
        targetUuid = p.getUniqueId();
        if (args.length >= 2
            && (sender.hasPermission("megaessentials.homes.other") || sender.hasPermission("megaessentials.homes.admin") || sender.hasPermission("megaessentials.home.others"))) {
            Player target = getOnlinePlayerExact(args[0]);
            if (target == null) { msg(sender, "&cThat player is not online."); return true; }
            targetUuid = target.getUniqueId();
            homeName = args[1].toLowerCase(Locale.ROOT);
        } else {
            // Without a staff node any extra arguments are ignored and the first one is the home
            // name, lower-cased to match how cmdSetHome stores names.
            homeName = (args.length >= 1 ? args[0] : "home").toLowerCase(Locale.ROOT);
        }

        Location loc = plugin.getDataStore().getHome(targetUuid, homeName);
        if (loc == null) { msg(sender, "&cHome &f" + homeName + "&c not found."); return true; }
        // The message about another player quotes args[0] as typed, not the player's exact name.
        plugin.getTeleportQueue().queue(p, loc, targetUuid.equals(p.getUniqueId()) ? "&aTeleported to home &f" + homeName + "&a."
                : "&aTeleported to &f" + args[0] + "&a's home &f" + homeName + "&a.", this::saveBack);
        return true;
    }

    /**
     * Deletes a home, using the same two-argument staff form as cmdHome: '/delhome Steve base'
     * removes Steve's home 'base' if Steve is online. Otherwise the first argument, lower-cased,
     * or 'home' names one of the sender's own homes. The data store's boolean result decides
     * between the success and not-found messages.
     */
    private boolean cmdDelHome(CommandSender sender, String[] args) {
        if (!moduleEnabled("homes")) { msg(sender, "&cHomes are disabled."); return true; }
        Player p = requirePlayer(sender); if (p == null) return true;

        java.util.UUID targetUuid;
        String homeName;

        targetUuid = p.getUniqueId();
        if (args.length >= 2
            && (sender.hasPermission("megaessentials.homes.other") || sender.hasPermission("megaessentials.homes.admin") || sender.hasPermission("megaessentials.home.others"))) {
            Player target = getOnlinePlayerExact(args[0]);
            if (target == null) { msg(sender, "&cThat player is not online."); return true; }
            targetUuid = target.getUniqueId();
            homeName = args[1].toLowerCase(Locale.ROOT);
        } else {
            homeName = (args.length >= 1 ? args[0] : "home").toLowerCase(Locale.ROOT);
        }

        boolean removed = plugin.getDataStore().delHome(targetUuid, homeName);
        if (!removed) { msg(sender, "&cHome &f" + homeName + "&c not found."); return true; }
        if (targetUuid.equals(p.getUniqueId())) {
            msg(sender, "&aHome &f" + homeName + "&a deleted.");
        } else {
            msg(sender, "&aDeleted &f" + args[0] + "&a's home &f" + homeName + "&a.");
        }
        return true;
    }

    /**
     * Renames a home. Three arguments with a staff node mean player, old name and new name;
     * otherwise at least two arguments are required. Names are passed to renameHome as typed,
     * while set and delete lower-case them, so any case folding here is left to the data store. A
     * false result covers both a missing old home and a taken new name.
     */
    private boolean cmdRenameHome(CommandSender sender, String[] args) {
        if (!moduleEnabled("homes")) { msg(sender, "&cHomes are disabled."); return true; }
        Player p = requirePlayer(sender); if (p == null) return true;

        java.util.UUID targetUuid;
        String oldName;
        String newName;

        targetUuid = p.getUniqueId();
        if (args.length >= 3
            && (sender.hasPermission("megaessentials.renamehome.others") || sender.hasPermission("megaessentials.homes.admin") || sender.hasPermission("megaessentials.homes.other") || sender.hasPermission("megaessentials.home.others"))) {
            Player target = getOnlinePlayerExact(args[0]);
            if (target == null) { msg(sender, "&cThat player is not online."); return true; }
            targetUuid = target.getUniqueId();
            oldName = args[1];
            newName = args[2];
        } else {
            if (args.length < 2) { msg(sender, "&cUsage: /renamehome <old> <new>"); return true; }
            oldName = args[0];
            newName = args[1];
        }

        boolean ok = plugin.getDataStore().renameHome(targetUuid, oldName, newName);
        if (!ok) {
            msg(sender, "&cCould not rename home. Make sure the old home exists and the new name is not already taken.");
            return true;
        }
        if (targetUuid.equals(p.getUniqueId())) {
            msg(sender, "&aRenamed home &f" + oldName + "&a -> &f" + newName + "&a.");
        } else {
            msg(sender, "&aRenamed that player's home &f" + oldName + "&a -> &f" + newName + "&a.");
        }
        return true;
    }

    /**
     * Returns the player to the location saveBack last recorded. The in-memory record is checked
     * first; if there is none, the persisted location is loaded and cached. The cached copy gets
     * the current time as its stored time, so a location loaded from storage starts its expiry
     * window at the first /back that needs it.
     */
    private boolean cmdBack(CommandSender sender) {
        if (!moduleEnabled("teleports")) { msg(sender, "&cTeleport commands are disabled."); return true; }
        Player p = requirePlayer(sender); if (p == null) return true;
        RuntimeState.LocationRecord rec = plugin.getRuntime().lastLocation.get(p.getUniqueId());
        if (rec == null || rec.location() == null) {
            Location stored = null;
            try { stored = plugin.getDataStore().getLastLocation(p.getUniqueId()); } catch (Throwable ignored) {}
            if (stored != null) {
                rec = new RuntimeState.LocationRecord(stored.clone(), System.currentTimeMillis());
                plugin.getRuntime().lastLocation.put(p.getUniqueId(), rec);
            }
        }
        if (rec == null || rec.location() == null) { msg(sender, "&cNo previous location found."); return true; }

        // A back.expiry-minutes value of 0 or less disables expiry. With 10 the limit is 600,000
        // ms, so a record stored at T and used at T + 601,000 is refused.
        int expiryMinutes = plugin.getConfig().getInt("back.expiry-minutes", 10);
        long expiryMillis = expiryMinutes * 60L * 1000L;
        if (expiryMinutes > 0 && System.currentTimeMillis() - rec.storedAtMillis() > expiryMillis) {
            msg(sender, "&cYour /back location has expired.");
            return true;
        }
        plugin.getTeleportQueue().queue(p, rec.location(), "&aTeleported back.", this::saveBack);
        return true;
    }

    /* --------------------- Teleports (TPA) --------------------- */

    private boolean cmdTp(CommandSender sender, String[] args) {
        // Has three forms. No arguments lists the other online players. One argument moves the
        // sender to that player. Two arguments move the first player to the second and need
        // megaessentials.tp.others. The one- and two-argument forms call teleportAsync directly
        // rather than going through the teleport queue, and save the moving player's /back
        // location first. The two-player form does not require a player sender, so console can use
        // it.
        if (!moduleEnabled("teleports")) { msg(sender, "&cTeleport commands are disabled."); return true; }

        if (args.length < 1) {
            Player p = requirePlayer(sender); if (p == null) return true;
            // The sender is dropped by a case-insensitive name comparison, and the rest are sorted
            // the same way as onlineNames.
            List<String> names = Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> !n.equalsIgnoreCase(p.getName()))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(java.util.stream.Collectors.toList());
            if (names.isEmpty()) { msg(sender, "&cNo other players are online."); return true; }
            msg(sender, "&6Online players &7(" + names.size() + "):");
            msg(sender, "&7Use &e/tp <player>&7 to teleport.");
            msg(sender, "&f" + String.join("&7, &f", names));
            return true;
        }

        if (args.length == 1) {
            Player p = requirePlayer(sender); if (p == null) return true;
            Player target = getOnlinePlayerExact(args[0]);
            if (target == null) { msg(sender, "&cThat player is not online."); return true; }
            saveBack(p);
            p.teleportAsync(target.getLocation());
            msg(sender, "&aTeleported to &f" + target.getName() + "&a.");
            return true;
        }

        if (!sender.hasPermission("megaessentials.tp.others")) { msg(sender, "&cYou don't have permission to teleport other players."); return true; }
        Player who = getOnlinePlayerExact(args[0]);
        Player to = getOnlinePlayerExact(args[1]);
        if (who == null || to == null) { msg(sender, "&cBoth players must be online."); return true; }
        saveBack(who);
        who.teleportAsync(to.getLocation());
        msg(sender, "&aTeleported &f" + who.getName() + "&a to &f" + to.getName() + "&a.");
        return true;
    }

    /**
     * Pulls a player to the sender. saveBack records the target's previous position, so the target
     * can use /back.
     */
    private boolean cmdTpHere(CommandSender sender, String[] args) {
        if (!moduleEnabled("teleports")) { msg(sender, "&cTeleport commands are disabled."); return true; }
        Player p = requirePlayer(sender); if (p == null) return true;
        if (args.length < 1) { msg(sender, "&cUsage: /tphere <player>"); return true; }
        Player target = getOnlinePlayerExact(args[0]);
        if (target == null) { msg(sender, "&cThat player is not online."); return true; }
        saveBack(target);
        target.teleportAsync(p.getLocation());
        msg(sender, "&aTeleported &f" + target.getName() + "&a to you.");
        return true;
    }

    /**
     * Sends a teleport request. Two switches must both be on: the teleport module and
     * 'teleport.tpa.enabled'. A per-requester cooldown is enforced, and then the request is stored
     * under the target's UUID, so a target holds at most one pending request and a newer one from
     * anyone replaces the older. The cooldown timestamp is written only once a request has
     * actually been sent.
     */
    private boolean cmdTpa(CommandSender sender, String[] args) {
        if (!moduleEnabled("teleports")) { msg(sender, "&cTeleport commands are disabled."); return true; }
        if (!plugin.getConfig().getBoolean("teleport.tpa.enabled", true)) {
            msg(sender, "&cTPA is disabled."); return true;
        }
        Player p = requirePlayer(sender); if (p == null) return true;
        if (args.length < 1) { msg(sender, "&cUsage: /tpa <player>"); return true; }
        Player target = getOnlinePlayerExact(args[0]);
        if (target == null) { msg(sender, "&cThat player is not online."); return true; }
        if (target.getUniqueId().equals(p.getUniqueId())) { msg(sender, "&cYou can't TPA to yourself."); return true; }

        int cooldownSec = plugin.getConfig().getInt("teleport.tpa.cooldown-seconds", 20);
        long now = System.currentTimeMillis();
        Long last = plugin.getRuntime().tpaCooldown.get(p.getUniqueId());
        // Example with the default 20 s: a last send at T and a new attempt at T + 5,000 ms give
        // 5,000 < 20,000, so 15,000 ms are reported as remaining.
        if (last != null && (now - last) < cooldownSec * 1000L) {
            long left = (cooldownSec * 1000L) - (now - last);
            msg(sender, "&cYou must wait &f" + TextUtil.niceTimeLeft(left) + "&c before using /tpa again.");
            return true;
        }

        int timeoutSec = plugin.getConfig().getInt("teleport.tpa.request-timeout-seconds", 30);
        // The expiry is an absolute time, which cmdTpAccept and the cleanup task compare against
        // directly.
        long expires = now + timeoutSec * 1000L;

        plugin.getRuntime().tpaRequests.put(target.getUniqueId(), new RuntimeState.TpaRequest(p.getUniqueId(), expires));
        plugin.getRuntime().tpaCooldown.put(p.getUniqueId(), now);

        msg(sender, "&aTPA request sent to &f" + target.getName() + "&a.");
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&d" + p.getName() + " &7wants to teleport to you."));
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Type &a/tpaccept &7or &c/tpdeny &7(&f" + timeoutSec + "s&7)"));

        // Cleanup runs one second after the timeout; at 20 ticks per second, 30 s gives (30 + 1) ×
        // 20 = 620 ticks. It removes the entry only if the entry still belongs to this requester
        // and has passed its expiry, so an accepted, denied, cancelled or replaced request is left
        // alone. The lambda keeps the Player objects, so isOnline decides whether each message is
        // sent.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            RuntimeState.TpaRequest req = plugin.getRuntime().tpaRequests.get(target.getUniqueId());
            if (req != null && req.requester().equals(p.getUniqueId()) && System.currentTimeMillis() > req.expiresAtMillis()) {
                plugin.getRuntime().tpaRequests.remove(target.getUniqueId());
                if (p.isOnline()) p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cYour TPA request to &f" + target.getName() + "&c expired."));
                if (target.isOnline()) target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cThe TPA request expired."));
            }
        }, (timeoutSec + 1) * 20L);
        return true;
    }

    /**
     * Accepts the pending request addressed to the sender. remove() is used rather than get(), so
     * the request is consumed even when it turns out to be expired or the requester has left.
     * Expiry is checked again here because the scheduled cleanup runs a second after expiry and
     * may not have removed the request yet.
     */
    private boolean cmdTpAccept(CommandSender sender) {
        if (!moduleEnabled("teleports")) { msg(sender, "&cTeleport commands are disabled."); return true; }
        Player target = requirePlayer(sender); if (target == null) return true;
        RuntimeState.TpaRequest req = plugin.getRuntime().tpaRequests.remove(target.getUniqueId());
        if (req == null) { msg(sender, "&cYou have no pending TPA requests."); return true; }
        if (System.currentTimeMillis() > req.expiresAtMillis()) { msg(sender, "&cThat TPA request has expired."); return true; }

        // The lookup is by UUID, so a null result means the requester is offline.
        Player requester = Bukkit.getPlayer(req.requester());
        if (requester == null) { msg(sender, "&cThat player is no longer online."); return true; }

        /*
         * IMPORTANT: This is a true RUNTIME TELEPORT (live position at accept time).
         * We intentionally do NOT rely on last known coordinates here.
         */
        plugin.getTeleportQueue().queue(requester, target.getLocation(), null, this::saveBack);

        msg(sender, "&aAccepted. Teleporting &f" + requester.getName() + "&a to you.");
        requester.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aTeleport request accepted."));
        return true;
    }

    /**
     * Consumes the pending request without an expiry check and tells the requester if they are
     * still online.
     */
    private boolean cmdTpDeny(CommandSender sender) {
        if (!moduleEnabled("teleports")) { msg(sender, "&cTeleport commands are disabled."); return true; }
        Player target = requirePlayer(sender); if (target == null) return true;
        RuntimeState.TpaRequest req = plugin.getRuntime().tpaRequests.remove(target.getUniqueId());
        if (req == null) { msg(sender, "&cYou have no pending TPA requests."); return true; }
        Player requester = Bukkit.getPlayer(req.requester());
        if (requester != null) requester.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cYour teleport request was denied."));
        msg(sender, "&cDenied the teleport request.");
        return true;
    }

    /**
     * Finds the sender's outgoing request by scanning all requests, because the map is keyed by
     * target, not by requester. The scan stops at the first match, so if the sender has requests
     * pending with several targets, one is cancelled per call.
     */
    private boolean cmdTpCancel(CommandSender sender) {
        if (!moduleEnabled("teleports")) { msg(sender, "&cTeleport commands are disabled."); return true; }
        Player p = requirePlayer(sender); if (p == null) return true;
        java.util.UUID requester = p.getUniqueId();
        java.util.UUID targetToRemove = null;
        for (Map.Entry<java.util.UUID, RuntimeState.TpaRequest> en : plugin.getRuntime().tpaRequests.entrySet()) {
            RuntimeState.TpaRequest req = en.getValue();
            if (req != null && requester.equals(req.requester())) {
                targetToRemove = en.getKey();
                break;
            }
        }
        if (targetToRemove == null) { msg(sender, "&cYou have no outgoing TPA request to cancel."); return true; }
        RuntimeState.TpaRequest removed = plugin.getRuntime().tpaRequests.remove(targetToRemove);
        // The remove() result is checked again, so a request that disappeared after the scan still
        // gets the 'none to cancel' reply.
        if (removed == null) { msg(sender, "&cYou have no outgoing TPA request to cancel."); return true; }
        Player target = Bukkit.getPlayer(targetToRemove);
        msg(sender, "&aCancelled your teleport request.");
        if (target != null) target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cThe teleport request was cancelled."));
        return true;
    }

    /* --------------------- Chat --------------------- */

    private boolean cmdMsg(CommandSender sender, String[] args) {
        // Sends a private message. Arguments are checked before requirePlayer, so a console sender
        // with too few arguments sees usage rather than the in-game-only reply. The ignore check
        // asks whether the recipient ignores the sender. Social-spy holders get a copy unless they
        // are one of the two players. lastMessaged is set in both directions so that either side
        // can use /reply.
        if (args.length < 2) { msg(sender, "&cUsage: /msg <player> <message>"); return true; }
        Player from = requirePlayer(sender); if (from == null) return true;
        Player to = getOnlinePlayerExact(args[0]);
        if (to == null) { msg(sender, "&cThat player is not online."); return true; }
        if (plugin.getDataStore().isIgnoring(to.getUniqueId(), from.getUniqueId())) { msg(sender, "&c" + to.getName() + " is ignoring you."); return true; }
        if (plugin.getRuntime().msgToggled.contains(to.getUniqueId()) && !from.hasPermission("megaessentials.msg.bypass")) { msg(sender, "&c" + to.getName() + " is not accepting messages."); return true; }
        // Everything after the recipient's name is the message, joined with single spaces.
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        from.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&dMe &7-> &d" + to.getName() + "&7] &f" + message));
        to.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&d" + from.getName() + " &7-> &dMe&7] &f" + message));
        for (Player spy : Bukkit.getOnlinePlayers()) {
            if (spy.equals(from) || spy.equals(to)) continue;
            if (plugin.getRuntime().socialSpy.contains(spy.getUniqueId())) {
                spy.sendMessage(TextUtil.color("&8[SS] &7" + from.getName() + " → " + to.getName() + "&8: &f" + message));
            }
        }
        plugin.getRuntime().lastMessaged.put(from.getUniqueId(), to.getUniqueId());
        plugin.getRuntime().lastMessaged.put(to.getUniqueId(), from.getUniqueId());
        return true;
    }

    /**
     * Replies to whoever the sender last exchanged messages with, in either direction, using the
     * same ignore, toggle and spy rules as cmdMsg. All arguments form the message because the
     * recipient is implied.
     */
    private boolean cmdReply(CommandSender sender, String[] args) {
        if (args.length < 1) { msg(sender, "&cUsage: /reply <message>"); return true; }
        Player from = requirePlayer(sender); if (from == null) return true;
        java.util.UUID last = plugin.getRuntime().lastMessaged.get(from.getUniqueId());
        if (last == null) { msg(sender, "&cNo one to reply to."); return true; }
        Player to = Bukkit.getPlayer(last);
        // Bukkit.getPlayer(UUID) returns null once the partner is offline; the stored partner is
        // not cleared, so /reply can work again if they return.
        if (to == null) { msg(sender, "&cThat player is no longer online."); return true; }
        if (plugin.getDataStore().isIgnoring(to.getUniqueId(), from.getUniqueId())) { msg(sender, "&c" + to.getName() + " is ignoring you."); return true; }
        if (plugin.getRuntime().msgToggled.contains(to.getUniqueId()) && !from.hasPermission("megaessentials.msg.bypass")) { msg(sender, "&c" + to.getName() + " is not accepting messages."); return true; }
        String message = String.join(" ", args);
        from.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&dMe &7-> &d" + to.getName() + "&7] &f" + message));
        to.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&d" + from.getName() + " &7-> &dMe&7] &f" + message));
        for (Player spy : Bukkit.getOnlinePlayers()) {
            if (spy.equals(from) || spy.equals(to)) continue;
            if (plugin.getRuntime().socialSpy.contains(spy.getUniqueId())) {
                spy.sendMessage(TextUtil.color("&8[SS] &7" + from.getName() + " → " + to.getName() + "&8: &f" + message));
            }
        }
        plugin.getRuntime().lastMessaged.put(from.getUniqueId(), to.getUniqueId());
        plugin.getRuntime().lastMessaged.put(to.getUniqueId(), from.getUniqueId());
        return true;
    }

    /* --------------------- Utility --------------------- */

    private boolean cmdFly(CommandSender sender, String[] args) {
        // Toggles flight for the sender or, with megaessentials.fly.others, for a named online
        // player. The new state is the opposite of membership in the runtime flyMode set, not of
        // the player's current allowFlight value. Persistence errors are ignored, so the toggle
        // still takes effect in game.
        if (!moduleEnabled("utilities")) { msg(sender, "&cUtilities are disabled."); return true; }
        boolean other = (args.length >= 1);
        Player target;
        if (!other) {
            target = requirePlayer(sender); if (target == null) return true;
        } else {
            if (!sender.hasPermission("megaessentials.fly.others")) { msg(sender, "&cYou don't have permission to toggle fly for others."); return true; }
            target = getOnlinePlayerExact(args[0]);
            if (target == null) { msg(sender, "&cThat player is not online."); return true; }
        }
        java.util.UUID uuid = target.getUniqueId();
        boolean enabled = !plugin.getRuntime().flyMode.contains(uuid);
        if (enabled) {
            plugin.getRuntime().flyMode.add(uuid);
            try { plugin.getDataStore().setFlyEnabled(uuid, true); } catch (Throwable ignored) {}
            target.setAllowFlight(true);
            target.setFlying(true);
        } else {
            plugin.getRuntime().flyMode.remove(uuid);
            try { plugin.getDataStore().setFlyEnabled(uuid, false); } catch (Throwable ignored) {}
            // Flight is removed only in survival and adventure; creative and spectator keep the
            // flight their mode grants.
            if (target.getGameMode() == GameMode.SURVIVAL || target.getGameMode() == GameMode.ADVENTURE) {
                target.setFlying(false);
                target.setAllowFlight(false);
            }
        }
        if (other) msg(sender, "&aFly " + (enabled ? "enabled" : "disabled") + " for &f" + target.getName() + "&a.");
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aFly " + (enabled ? "enabled" : "disabled") + "&a."));
        return true;
    }

    /**
     * Toggles the runtime godMode set and the persisted flag for the sender or, with
     * megaessentials.god.others, for another online player; nothing in this method touches health
     * or damage.
     */
    private boolean cmdGod(CommandSender sender, String[] args) {
        if (!moduleEnabled("utilities")) { msg(sender, "&cUtilities are disabled."); return true; }
        boolean other = (args.length >= 1);
        Player target;
        if (!other) {
            target = requirePlayer(sender); if (target == null) return true;
        } else {
            if (!sender.hasPermission("megaessentials.god.others")) { msg(sender, "&cYou don't have permission to toggle god for others."); return true; }
            target = getOnlinePlayerExact(args[0]);
            if (target == null) { msg(sender, "&cThat player is not online."); return true; }
        }
        java.util.UUID uuid = target.getUniqueId();
        boolean enabled = !plugin.getRuntime().godMode.contains(uuid);
        if (enabled) {
            plugin.getRuntime().godMode.add(uuid);
            try { plugin.getDataStore().setGodEnabled(uuid, true); } catch (Throwable ignored) {}
        } else {
            plugin.getRuntime().godMode.remove(uuid);
            try { plugin.getDataStore().setGodEnabled(uuid, false); } catch (Throwable ignored) {}
        }
        if (other) msg(sender, "&aGod " + (enabled ? "enabled" : "disabled") + " for &f" + target.getName() + "&a.");
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aGod " + (enabled ? "enabled" : "disabled") + "&a."));
        return true;
    }

    /**
     * Toggles vanish state and hides or shows the target for the players online at this moment.
     * Enabling hides the target only from viewers without megaessentials.vanish.see, and disabling
     * shows the target to every online viewer. Players who join afterwards are not handled in this
     * method.
     */
    private boolean cmdVanish(CommandSender sender, String[] args) {
        if (!moduleEnabled("utilities")) { msg(sender, "&cUtilities are disabled."); return true; }
        boolean other = (args.length >= 1);
        Player target;
        if (!other) {
            target = requirePlayer(sender); if (target == null) return true;
        } else {
            if (!sender.hasPermission("megaessentials.vanish.others")) { msg(sender, "&cYou don't have permission to vanish others."); return true; }
            target = getOnlinePlayerExact(args[0]);
            if (target == null) { msg(sender, "&cThat player is not online."); return true; }
        }
        java.util.UUID uuid = target.getUniqueId();
        boolean enabling = !plugin.getRuntime().vanished.contains(uuid);
        if (enabling) plugin.getRuntime().vanished.add(uuid); else plugin.getRuntime().vanished.remove(uuid);
        for (Player online : Bukkit.getOnlinePlayers()) {
            // The target itself is skipped by reference comparison.
            if (online == null || online == target) continue;
            boolean canSee = online.hasPermission("megaessentials.vanish.see");
            try {
                // Errors for one viewer are swallowed so that one failure does not stop the loop.
                if (enabling) {
                    if (!canSee) online.hidePlayer(plugin, target);
                } else {
                    online.showPlayer(plugin, target);
                }
            } catch (Throwable ignored) {}
        }
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aVanish " + (enabling ? "enabled" : "disabled") + "&a."));
        if (other) msg(sender, "&aVanish " + (enabling ? "enabled" : "disabled") + " for &f" + target.getName() + "&a.");
        return true;
    }

    /**
     * Opens the target's own inventory object for the viewer, so changes the viewer makes apply
     * directly to the target's items. Exemption blocks this unless the sender holds the override
     * node.
     */
    private boolean cmdInvSee(CommandSender sender, String[] args) {
        if (!moduleEnabled("utilities")) { msg(sender, "&cUtilities are disabled."); return true; }
        Player viewer = requirePlayer(sender); if (viewer == null) return true;
        if (args.length < 1) { msg(sender, "&cUsage: /invsee <player>"); return true; }
        Player target = getOnlinePlayerExact(args[0]);
        if (target == null) { msg(sender, "&cThat player is not online."); return true; }
        if (isExempt(target, "invsee") && !canOverrideExempt(sender)) { msg(sender, "&cYou can't invsee that user (exempt). "); return true; }
        viewer.openInventory(target.getInventory());
        msg(sender, "&aOpening &f" + target.getName() + "&a's inventory.");
        return true;
    }

    /**
     * Shared by /enderchest, /endersee and /ec. With no argument the sender's own chest opens; a
     * name needs enderchest.others or endersee, and exemption is checked under 'endersee'
     * whichever alias was used.
     */
    private boolean cmdEnderChest(CommandSender sender, String[] args) {
        if (!moduleEnabled("utilities")) { msg(sender, "&cUtilities are disabled."); return true; }
        Player viewer = requirePlayer(sender); if (viewer == null) return true;
        if (args.length == 0) {
            viewer.openInventory(viewer.getEnderChest());
            msg(sender, "&aOpened your ender chest.");
            return true;
        }
        if (!(sender.hasPermission("megaessentials.enderchest.others")
                || sender.hasPermission("megaessentials.endersee"))) {
            msg(sender, "&cYou don't have permission to open others' ender chests."); return true;
        }
        Player target = getOnlinePlayerExact(args[0]);
        if (target == null) { msg(sender, "&cThat player is not online."); return true; }
        if (isExempt(target, "endersee") && !canOverrideExempt(sender)) { msg(sender, "&cYou can't open that user's ender chest (exempt). "); return true; }
        viewer.openInventory(target.getEnderChest());
        msg(sender, "&aOpened &f" + target.getName() + "&a's ender chest.");
        return true;
    }

    /**
     * Clears the main inventory and then the armour slots and off-hand explicitly, for the sender
     * or, with clearinv.others, for another online player.
     */
    private boolean cmdClearInv(CommandSender sender, String[] args) {
        if (!moduleEnabled("utilities")) { msg(sender, "&cUtilities are disabled."); return true; }
        boolean other = (args.length >= 1);
        Player target;
        if (!other) {
            target = requirePlayer(sender); if (target == null) return true;
        } else {
            if (!sender.hasPermission("megaessentials.clearinv.others")) { msg(sender, "&cYou don't have permission to clear inventories for others."); return true; }
            target = getOnlinePlayerExact(args[0]);
            if (target == null) { msg(sender, "&cThat player is not online."); return true; }
        }
        target.getInventory().clear();
        target.getInventory().setArmorContents(null);
        target.getInventory().setItemInOffHand(null);
        if (other) msg(sender, "&aCleared &f" + target.getName() + "&a's inventory.");
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aYour inventory was cleared."));
        return true;
    }

    /**
     * Restores full health and puts out fire. This method applies its own permission test on top
     * of the basePerms gate, also accepting megaess.* nodes, and uses a narrower set of nodes for
     * healing others.
     */
    private boolean cmdHeal(CommandSender sender, String[] args) {
        if (!moduleEnabled("utilities")) { msg(sender, "&cUtilities are disabled."); return true; }
        if (!Perms.hasAny(sender, "megaessentials.heal", "megaessentials.heal.others", "megaessentials.utility.heal", "megaess.heal", "megaess.heal.others")) {
            msg(sender, "&cYou don't have permission."); return true;
        }
        boolean other = (args.length >= 1);
        Player target;
        if (!other) {
            target = requirePlayer(sender); if (target == null) return true;
        } else {
            if (!Perms.hasAny(sender, "megaessentials.heal.others", "megaessentials.utility.heal", "megaess.heal.others")) {
                msg(sender, "&cYou don't have permission to heal others."); return true;
            }
            target = getOnlinePlayerExact(args[0]);
            if (target == null) { msg(sender, "&cThat player is not online."); return true; }
        }
        org.bukkit.attribute.AttributeInstance inst = target.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
        // Maximum health comes from the MAX_HEALTH attribute, or 20 when the attribute is absent,
        // and is floored at 1. setHealth rejects values above the player's maximum, so using the
        // attribute value keeps the call valid.
        double max = (inst != null ? inst.getValue() : 20.0);
        if (max < 1) max = 1;
        target.setHealth(max);
        target.setFireTicks(0);
        if (other) msg(sender, "&aHealed &f" + target.getName() + "&a.");
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aYou have been healed."));
        return true;
    }

    /**
     * Sets food and saturation to 20, vanilla's maximum food level, for the sender or, with
     * feed.others, for another online player.
     */
    private boolean cmdFeed(CommandSender sender, String[] args) {
        if (!moduleEnabled("utilities")) { msg(sender, "&cUtilities are disabled."); return true; }
        boolean other = (args.length >= 1);
        Player target;
        if (!other) {
            target = requirePlayer(sender); if (target == null) return true;
        } else {
            if (!sender.hasPermission("megaessentials.feed.others")) {
                msg(sender, "&cYou don't have permission to feed others."); return true;
            }
            target = getOnlinePlayerExact(args[0]);
            if (target == null) { msg(sender, "&cThat player is not online."); return true; }
        }
        target.setFoodLevel(20);
        target.setSaturation(20f);
        if (other) msg(sender, "&aFed &f" + target.getName() + "&a.");
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aYou have been fed."));
        return true;
    }

    /* --------------------- Workbench/Trash/Gamemode --------------------- */

    private boolean cmdWorkbench(CommandSender sender) {
        // With a null location the workbench opens at the player's position, and force=true opens
        // it even though no crafting table block is there.
        if (!moduleEnabled("utilities")) { msg(sender, "&cUtilities are disabled."); return true; }
        Player p = requirePlayer(sender); if (p == null) return true;
        p.openWorkbench(null, true);
        msg(sender, "&aOpened crafting table.");
        return true;
    }

    /**
     * Six rows of 54 empty slots that are not tied to any block or stored anywhere.
     */
    private boolean cmdTrash(CommandSender sender) {
        if (!moduleEnabled("utilities")) { msg(sender, "&cUtilities are disabled."); return true; }
        Player p = requirePlayer(sender); if (p == null) return true;
        // Simple trash can: large container, deleted on close.
        Inventory inv = Bukkit.createInventory(p, 54, TextUtil.component("&8Trash"));
        p.openInventory(inv);
        msg(sender, "&aTrash opened. Close it to delete items.");
        return true;
    }

    /**
     * Handles /gmc, /gms, /gma and /gmsp by mapping the name to a mode key and then to a GameMode.
     * For self use the sender needs gamemode.<mode>, gamemode.<suffix> or plain gamemode, where
     * the suffix is the name after 'gm': '/gmsp' checks gamemode.spectator, gamemode.sp and
     * gamemode. For a named target the sender needs gamemode.<mode>.others, gamemode.others or
     * plain gamemode.
     */
    private boolean cmdGamemodeShortcut(CommandSender sender, String cmdName, String[] args) {
        if (!moduleEnabled("utilities")) { msg(sender, "&cUtilities are disabled."); return true; }
        String modeKey = switch (cmdName) {
            case "gmc" -> "creative";
            case "gms" -> "survival";
            case "gma" -> "adventure";
            case "gmsp" -> "spectator";
            default -> "survival";
        };
        GameMode mode = switch (modeKey) {
            case "creative" -> GameMode.CREATIVE;
            case "survival" -> GameMode.SURVIVAL;
            case "adventure" -> GameMode.ADVENTURE;
            case "spectator" -> GameMode.SPECTATOR;
            default -> GameMode.SURVIVAL;
        };

        boolean other = (args.length >= 1);
        Player target;
        if (!other) {
            // allow: generic gamemode perm or specific perm
            boolean allowed = sender.hasPermission("megaessentials.gamemode." + modeKey) || sender.hasPermission("megaessentials.gamemode." + cmdName.substring(2)) || sender.hasPermission("megaessentials.gamemode");
            if (!allowed) { msg(sender, "&cYou don't have permission to use &f" + cmdName + "&c."); return true; }
            target = requirePlayer(sender); if (target == null) return true;
        } else {
            boolean allowed = sender.hasPermission("megaessentials.gamemode." + modeKey + ".others") || sender.hasPermission("megaessentials.gamemode.others") || sender.hasPermission("megaessentials.gamemode");
            if (!allowed) { msg(sender, "&cYou don't have permission to change &f" + modeKey + "&c for others."); return true; }
            target = getOnlinePlayerExact(args[0]);
            if (target == null) { msg(sender, "&cThat player is not online."); return true; }
        }
        target.setGameMode(mode);
        if (other) msg(sender, "&aSet &f" + target.getName() + "&a to &f" + mode.name().toLowerCase(Locale.ROOT) + "&a.");
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aGamemode set to &f" + mode.name().toLowerCase(Locale.ROOT) + "&a."));
        return true;
    }

    /* --------------------- Core --------------------- */

    private boolean cmdReload(CommandSender sender) {
        if (!sender.hasPermission("megaessentials.reload")) { msg(sender, "&cYou don't have permission to reload the plugin."); return true; }
        plugin.reloadAll();
        msg(sender, "&aMegaEssentialsLite reloaded.");
        return true;
    }

    /**
     * May return null; commands call economyEnabled first, which reports that case.
     */
    private EconomyService economy() {
        return plugin.getEconomy();
    }

    /**
     * Returns false both when no economy service exists and when 'economy.enabled' is false. The
     * message is sent here, so callers just return true.
     */
    private boolean economyEnabled(CommandSender sender) {
        if (economy() == null || !plugin.getConfig().getBoolean("economy.enabled", true)) {
            msg(sender, "&cEconomy is disabled.");
            return false;
        }
        return true;
    }

    /**
     * Starts linking the player to a Discord identity. A pending request must already exist for
     * the given username. If the request names a Minecraft account, that name must match the
     * player case-insensitively; a blank name accepts anyone. The code is generated before the DM
     * is attempted, and it is shown in chat only after the DM call succeeds.
     */
    private boolean cmdLink(CommandSender sender, String[] args) {
        if (!economyEnabled(sender)) return true;
        Player player = requirePlayer(sender); if (player == null) return true;
        if (args.length < 1) {
            msg(sender, "&cUsage: /link <discordusername>");
            return true;
        }
        EconomyService.LinkRequest request = economy().findLinkRequestByIdentity(args[0]);
        if (request == null) {
            msg(sender, "&cNo pending Discord link request was found for that username. Use /link or !link in Discord first.");
            return true;
        }
        String requestedMc = request.minecraftUsername();
        if (!requestedMc.isBlank() && !requestedMc.equalsIgnoreCase(player.getName())) {
            msg(sender, "&cThat Discord request was created for &f" + requestedMc + "&c, not your Minecraft account.");
            return true;
        }
        EconomyService.LinkCode code = economy().generateLinkCode(player, request);
        if (code == null) {
            msg(sender, "&cFailed to generate a link code.");
            return true;
        }
        try {
            if (plugin.getDiscordBridge() != null && plugin.getDiscordBridge().isReady()) {
                plugin.getDiscordBridge().sendLinkDm(request.discordId(), player.getName());
            } else {
                msg(sender, "&cDiscord is not connected, so no DM can be sent. Try /link again later.");
                return true;
            }
        } catch (Throwable t) {
            msg(sender, "&cFailed to send the Discord DM: " + t.getMessage());
            return true;
        }
        msg(sender, "&aA Discord DM has been sent to &f" + request.username() + "&a. Enter this code when prompted: &f" + code.code());
        return true;
    }

    /**
     * Shows the sender's balance or, with balance.others, another player's. ensureAccount runs
     * before the read, so a player without an account gets one first. Console must name a player.
     * The lookup goes through the economy service by name, and the typed name is shown when the
     * stored name is null.
     */
    private boolean cmdBalance(CommandSender sender, String[] args) {
        if (!economyEnabled(sender)) return true;
        String prefix = plugin.getConfig().getString("prefix", "");
        if (args.length < 1) {
            if (sender instanceof Player player) {
                economy().ensureAccount(player.getUniqueId(), player.getName());
                msg(sender, prefix + "&7Balance: &a" + economy().getFormattedBalance(player.getUniqueId()));
                return true;
            }
            msg(sender, "&cUsage: /balance <player>");
            return true;
        }
        if (!sender.hasPermission("megaessentials.balance.others")) {
            msg(sender, "&cYou don't have permission to view other balances.");
            return true;
        }
        OfflinePlayer target = economy().findOfflinePlayerByName(args[0]);
        if (target == null || target.getUniqueId() == null) {
            msg(sender, "&cUnknown player.");
            return true;
        }
        economy().ensureAccount(target.getUniqueId(), target.getName());
        msg(sender, prefix + "&f" + (target.getName() == null ? args[0] : target.getName()) + "&7 balance: &a" + economy().getFormattedBalance(target.getUniqueId()));
        return true;
    }

    /**
     * Moves money from the sender to another player. Amounts are parsed to whole cents; anything
     * that parses to zero or less is refused, as is paying yourself. A false result from transfer
     * is reported as insufficient funds. The recipient is told only if they are online.
     */
    private boolean cmdPay(CommandSender sender, String[] args) {
        if (!economyEnabled(sender)) return true;
        Player player = requirePlayer(sender); if (player == null) return true;
        if (args.length < 2) {
            msg(sender, "&cUsage: /pay <player> <amount>");
            return true;
        }
        OfflinePlayer target = economy().findOfflinePlayerByName(args[0]);
        if (target == null || target.getUniqueId() == null) {
            msg(sender, "&cUnknown player.");
            return true;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            msg(sender, "&cYou can't pay yourself.");
            return true;
        }
        long amount = EconomyService.parseAmountToCents(args[1]);
        if (amount <= 0) {
            msg(sender, "&cEnter a valid amount.");
            return true;
        }
        boolean ok = economy().transfer(player.getUniqueId(), player.getName(), target.getUniqueId(), target.getName(), amount, player.getName(), "In-game pay");
        if (!ok) {
            msg(sender, "&cYou don't have enough money.");
            return true;
        }
        msg(sender, "&aSent &f" + economy().formatCents(amount) + " &ato &f" + target.getName() + "&a.");
        if (target.isOnline()) {
            Player online = target.getPlayer();
            if (online != null) {
                msg(online, "&aYou received &f" + economy().formatCents(amount) + " &afrom &f" + player.getName() + "&a.");
            }
        }
        return true;
    }

    /**
     * Admin balance change: give or add, take or remove, or set. A zero amount passes validation,
     * so '/eco set Steve 0' empties a balance. 'take' passes the negated amount to addBalance. The
     * target lookup and amount parse happen before the subcommand is validated, so an unknown
     * subcommand with a bad name reports the name error first.
     */
    private boolean cmdEco(CommandSender sender, String[] args) {
        if (!economyEnabled(sender)) return true;
        if (args.length < 3) {
            msg(sender, "&cUsage: /eco <give|take|set> <player> <amount>");
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        OfflinePlayer target = economy().findOfflinePlayerByName(args[1]);
        if (target == null || target.getUniqueId() == null) {
            msg(sender, "&cUnknown player.");
            return true;
        }
        long amount = EconomyService.parseAmountToCents(args[2]);
        if (amount < 0) {
            msg(sender, "&cEnter a valid amount.");
            return true;
        }
        switch (sub) {
            case "give", "add" -> economy().addBalance(target.getUniqueId(), target.getName(), amount, sender.getName(), "Eco give");
            case "take", "remove" -> economy().addBalance(target.getUniqueId(), target.getName(), -amount, sender.getName(), "Eco take");
            case "set" -> economy().setBalance(target.getUniqueId(), target.getName(), amount, sender.getName(), "Eco set");
            default -> {
                msg(sender, "&cUsage: /eco <give|take|set> <player> <amount>");
                return true;
            }
        }
        msg(sender, "&aUpdated &f" + target.getName() + "&a's balance to &f" + economy().getFormattedBalance(target.getUniqueId()) + "&a.");
        return true;
    }

    /**
     * Shop entry point. Named subcommands are tried in order: sales, search, buy or sell, price or
     * info, category or browse. Any other text is tried first as a category and then as an item,
     * and for a player either match opens the matching category page. Unmatched text, like no
     * arguments at all, opens the main shop GUI for a player or prints a summary for console.
     */
    private boolean cmdShop(CommandSender sender, String[] args) {
        if (!economyEnabled(sender)) return true;
        if (!economy().isShopEnabled()) {
            msg(sender, "&cThe shop is currently disabled.");
            return true;
        }

        if (args.length > 0) {
            if (args[0].equalsIgnoreCase("sales")) {
                List<String> sales = economy().activeSaleSummaryLines();
                if (sales.isEmpty()) {
                    msg(sender, "&7No seasonal shop sale is active right now.");
                } else {
                    msg(sender, "&8&m---&r &6Active Shop Sales &8&m---");
                    for (String line : sales) {
                        msg(sender, line);
                    }
                }
                return true;
            }
            if (args[0].equalsIgnoreCase("search")) {
                if (args.length < 2) {
                    msg(sender, "&cUsage: /shop search <query> [page]");
                    return true;
                }
                // A trailing integer is read as the page and dropped from the query: '/shop search
                // oak log 2' searches 'oak log' on page 2. A lone number after 'search' becomes
                // the page, which leaves an empty query.
                int page = 1;
                int end = args.length;
                try {
                    page = Math.max(1, Integer.parseInt(args[args.length - 1]));
                    end = args.length - 1;
                } catch (NumberFormatException ignored) {
                }
                String query = String.join(" ", Arrays.copyOfRange(args, 1, end));
                List<ShopItem> results = economy().searchShopItems(query, Integer.MAX_VALUE);
                if (results.isEmpty()) {
                    msg(sender, "&cNo shop items matched &f" + query + "&c.");
                    return true;
                }
                int pageSize = 10;
                // Ten results per page, with the requested page clamped into range. Example: 23
                // results give ceil(2.3) = 3 pages, so a request for page 5 becomes page 3 and
                // shows indexes 20 to 22.
                int pages = Math.max(1, (int) Math.ceil(results.size() / (double) pageSize));
                int safePage = Math.max(1, Math.min(page, pages));
                int from = (safePage - 1) * pageSize;
                int to = Math.min(results.size(), from + pageSize);
                msg(sender, "&8&m---&r &eShop Search: &f\"" + query + "\" &8&m---");
                for (int i = from; i < to; i++) {
                    ShopItem item = results.get(i);
                    // A side that is disabled shows a grey label instead of a price.
                    String buy = item.buyEnabled() ? economy().formatCents(economy().effectiveBuyPriceCents(item)) : "&7Not for sale";
                    String sell = item.sellEnabled() ? economy().formatCents(economy().effectiveSellPriceCents(item)) : "&7Cannot sell";
                    String stock = economy().stockSummary(item);
                    msg(sender, "&7[" + (i + 1) + "] &b" + ShopItem.prettyKey(item.key()) + " &8• &aBuy: &f" + buy + " &8• &6Sell: &f" + sell + " &8• &7Stock: &f" + stock + " &8• &7Market: &f" + economy().marketSummary(item));
                }
                msg(sender, "&8Page " + safePage + "/" + pages + " &7— /shop search " + query + " " + safePage);
                return true;
            }
            if (args[0].equalsIgnoreCase("buy") || args[0].equalsIgnoreCase("sell")) {
                if (!(sender instanceof Player player)) {
                    msg(sender, "&cOnly players can trade with /shop buy and /shop sell.");
                    return true;
                }
                if (args.length < 2) {
                    msg(sender, "&cUsage: /shop " + args[0].toLowerCase(Locale.ROOT) + " <item> [bundles]");
                    return true;
                }
                // A trailing integer is the bundle count, at least 1, so '/shop buy oak log 4'
                // buys four bundles of 'oak log'.
                int bundles = 1;
                int end = args.length;
                try {
                    bundles = Math.max(1, Integer.parseInt(args[args.length - 1]));
                    end = args.length - 1;
                } catch (NumberFormatException ignored) {
                }
                String query = String.join(" ", Arrays.copyOfRange(args, 1, end));
                // Trading needs an exact match. Otherwise up to five closest items are listed,
                // with underscores in their keys written as dashes so they can be pasted into the
                // command.
                ShopItem item = economy().findShopItem(query);
                if (item == null) {
                    List<ShopItem> matches = economy().searchShopItems(query, 5);
                    if (matches.isEmpty()) {
                        msg(sender, "&cNo shop item matched &f" + query + "&c.");
                    } else {
                        msg(sender, "&eNo exact item matched. Closest results:");
                        for (ShopItem match : matches) {
                            msg(sender, "&8- &f" + ShopItem.prettyKey(match.key()) + " &7(/shop " + args[0].toLowerCase(Locale.ROOT) + " " + match.key().replace('_', '-') + ")");
                        }
                    }
                    return true;
                }
                // buy takes the player's UUID and name plus a flag, while sell takes the Player
                // object. The reply is green on success and red on failure, and its wording comes
                // from the result.
                EconomyService.PurchaseResult result = args[0].equalsIgnoreCase("buy")
                        ? economy().buy(player.getUniqueId(), player.getName(), item, bundles, player.getName(), true)
                        : economy().sell(player, item, bundles, player.getName());
                msg(sender, (result.success() ? "&a" : "&c") + result.message());
                return true;
            }
            if (args[0].equalsIgnoreCase("price") || args[0].equalsIgnoreCase("info")) {
                if (args.length < 2) {
                    msg(sender, "&cUsage: /shop price <item>");
                    return true;
                }
                String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                ShopItem item = economy().findShopItem(query);
                if (item == null) {
                    List<ShopItem> matches = economy().searchShopItems(query, 5);
                    if (matches.isEmpty()) {
                        msg(sender, "&cNo shop item matched &f" + query + "&c.");
                    } else {
                        msg(sender, "&eNo exact item matched. Closest results:");
                        for (ShopItem match : matches) {
                            msg(sender, "&8- &f" + ShopItem.prettyKey(match.key()) + " &7(/shop price " + match.key().replace('_', '-') + ")");
                        }
                    }
                    return true;
                }
                long buy = economy().effectiveBuyPriceCents(item);
                long sell = economy().effectiveSellPriceCents(item);
                msg(sender, "&8&m---&r &bShop Price &8• &f" + ShopItem.prettyKey(item.key()) + " &8&m---");
                msg(sender, "&7Category: &f" + economy().categoryDisplayLabel(item.category()) + " &8• &7Bundle: &f" + item.stackAmount() + "x");
                msg(sender, "&7Buy: &a" + (item.buyEnabled() ? economy().formatCents(buy) : "Disabled") + " &8• &7Sell: &e" + (item.sellEnabled() ? economy().formatCents(sell) : "Disabled"));
                // The per-item price divides the bundle price by the bundle size (floored at 1 so
                // there is no division by zero), rounds, and shows at least one cent. Example:
                // 1,000 cents for a bundle of 64 gives 15.625, which rounds to 16.
                msg(sender, "&7Per item: &a" + (item.buyEnabled() ? economy().formatCents(Math.max(1L, Math.round((double) buy / Math.max(1, item.stackAmount())))) : "Disabled") + " &8• &7Stock: &f" + economy().stockSummary(item));
                msg(sender, "&7Market: &f" + economy().marketSummary(item) + " &8• &7Next restock: &f" + economy().nextStockResetSummary());
                // Players also get the item's category GUI, opened at the page that contains the
                // item.
                if (sender instanceof Player player) {
                    int page = economy().categoryPageForItem(item, economy().maxShopPageSize());
                    msg(sender, "&7Opening the item category for quick access.");
                    player.openInventory(economy().createCategoryInventory(item.category(), page));
                }
                return true;
            }
            if (args[0].equalsIgnoreCase("category") || args[0].equalsIgnoreCase("browse")) {
                if (args.length < 2) {
                    msg(sender, "&cUsage: /shop category <category> [page]");
                    return true;
                }
                int page = 1;
                int end = args.length;
                try {
                    page = Math.max(1, Integer.parseInt(args[args.length - 1]));
                    end = args.length - 1;
                } catch (NumberFormatException ignored) {
                }
                String categoryInput = String.join(" ", Arrays.copyOfRange(args, 1, end));
                // resolveShopCategory returns a blank string for unknown input, and that triggers
                // the list of available categories.
                String category = economy().resolveShopCategory(categoryInput);
                if (category.isBlank()) {
                    msg(sender, "&cUnknown shop category: &f" + categoryInput + "&c.");
                    msg(sender, "&7Available categories: &f" + String.join("&7, &f", economy().shopCategories()));
                    return true;
                }
                if (sender instanceof Player player) {
                    player.openInventory(economy().createCategoryInventory(category, page));
                } else {
                    List<ShopItem> items = economy().itemsForCategory(category);
                    msg(sender, "&8&m---&r &bShop Category &8• &f" + economy().categoryDisplayLabel(category) + " &8&m---");
                    msg(sender, "&7Items: &f" + items.size());
                    // Console sees at most the first eight items, each with its buy price.
                    for (int i = 0; i < Math.min(8, items.size()); i++) {
                        ShopItem item = items.get(i);
                        msg(sender, "&8- &f" + ShopItem.prettyKey(item.key()) + " &8• &a" + economy().formatCents(economy().effectiveBuyPriceCents(item)));
                    }
                }
                return true;
            }
            // All arguments joined are tried as a category first, so a name that is both a
            // category and an item opens the category. Console uses neither match and falls
            // through to the summary.
            String directInput = String.join(" ", args);
            String directCategory = economy().resolveShopCategory(directInput);
            if (!directCategory.isBlank() && sender instanceof Player player) {
                player.openInventory(economy().createCategoryInventory(directCategory, 1));
                return true;
            }
            ShopItem direct = economy().findShopItem(directInput);
            if (direct != null) {
                if (sender instanceof Player player) {
                    int page = economy().categoryPageForItem(direct, economy().maxShopPageSize());
                    player.openInventory(economy().createCategoryInventory(direct.category(), page));
                    return true;
                }
            }
        }

        if (sender instanceof Player player) {
            player.openInventory(economy().createShopInventory());
            return true;
        }

        msg(sender, "&6Shop categories: &f" + economy().formatWhole(economy().shopCategories().size()));
        msg(sender, "&6Shop items: &f" + economy().formatWhole(economy().shopItems().size()));
        msg(sender, "&7Quick usage: &f/shop sales&7, &f/shop search <query>&7, &f/shop price <item>&7, &f/shop buy <item> [bundles]&7, &f/shop sell <item> [bundles]");
        List<String> sales = economy().activeSaleSummaryLines();
        if (sales.isEmpty()) {
            msg(sender, "&7No seasonal shop sale is active right now.");
        } else {
            msg(sender, "&6Active shop sales:");
            for (String line : sales) {
                msg(sender, line);
            }
        }
        return true;
    }




    /**
     * Reason text plus an optional duration in milliseconds, where 0 means no timer.
     */
    private record MaintenanceInput(String reason, long durationMs) {}

    /**
     * Splits maintenance arguments from startIndex: the last token becomes the duration if
     * parseDuration accepts it, and the rest is the reason. Example: '/maintenance server on
     * Updating plugins 30m' with startIndex 2 gives 1,800,000 ms and the reason 'Updating
     * plugins'. A bare number counts as minutes, so a last token of '45' becomes 45 minutes. A
     * blank reason, or no arguments past startIndex, uses 'maintenance.default-reason'.
     */
    private MaintenanceInput parseMaintenanceInput(String[] args, int startIndex) {
        if (args == null || startIndex >= args.length) {
            return new MaintenanceInput(plugin.getConfig().getString("maintenance.default-reason", "We're performing updates and improvements right now."), 0L);
        }
        long durationMs = 0L;
        int reasonEnd = args.length;
        if (args.length > startIndex) {
            long parsed = parseDuration(args[args.length - 1]);
            if (parsed > 0L) {
                durationMs = parsed;
                reasonEnd = args.length - 1;
            }
        }
        String reason = reasonEnd > startIndex ? String.join(" ", Arrays.copyOfRange(args, startIndex, reasonEnd)).trim() : "";
        if (reason.isBlank()) {
            reason = plugin.getConfig().getString("maintenance.default-reason", "We're performing updates and improvements right now.");
        }
        return new MaintenanceInput(reason, durationMs);
    }

    /**
     * Shows or changes server-wide and per-world maintenance through the plugin's maintenance
     * service, which must exist and report itself enabled. No argument or 'status' lists scheduled
     * entries and then active ones. 'server' and 'world' accept on or enable and off or disable;
     * 'on' schedules maintenance rather than starting it immediately.
     */
    private boolean cmdMaintenance(CommandSender sender, String[] args) {
        if (plugin.getMaintenance() == null || !plugin.getMaintenance().isEnabled()) {
            msg(sender, "&cMaintenance mode is disabled in the config.");
            return true;
        }
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            // Both collections come from the maintenance service; when both are empty a single
            // 'nothing scheduled' line is sent.
            Collection<PendingMaintenance> pending = plugin.getMaintenance().pendingStates();
            Collection<MaintenanceState> active = plugin.getMaintenance().activeStates();
            if (pending.isEmpty() && active.isEmpty()) {
                msg(sender, "&aNo server or world maintenance is currently scheduled or active.");
                return true;
            }
            if (!pending.isEmpty()) {
                msg(sender, "&6Scheduled maintenance:");
                for (PendingMaintenance state : pending) {
                    String label = state.isServer() ? "Server" : "World: " + state.target();
                    String duration = state.durationMs() > 0 ? plugin.getMaintenance().formatDuration(state.durationMs()) : "No timer set";
                    msg(sender, "&8- &e" + label + " &7| starts in &f" + plugin.getMaintenance().formatStartIn(state) + " &7| duration &f" + duration + " &7| &f" + state.reason());
                }
            }
            if (!active.isEmpty()) {
                msg(sender, "&6Active maintenance:");
                for (MaintenanceState state : active) {
                    String label = state.isServer() ? "Server" : "World: " + state.target();
                    msg(sender, "&8- &f" + label + " &7| &f" + plugin.getMaintenance().formatTimeLeft(state) + " &7| &f" + state.reason());
                }
            }
            return true;
        }
        if (args[0].equalsIgnoreCase("server")) {
            if (args.length < 2) {
                msg(sender, "&cUsage: /maintenance server <on|off> [reason...] [duration]");
                return true;
            }
            String action = args[1].toLowerCase(Locale.ROOT);
            if (action.equals("off") || action.equals("disable")) {
                plugin.getMaintenance().disableServer(sender.getName(), false);
                msg(sender, "&aServer maintenance disabled or cancelled.");
            } else if (action.equals("on") || action.equals("enable")) {
                MaintenanceInput input = parseMaintenanceInput(args, 2);
                plugin.getMaintenance().scheduleServer(input.durationMs(), input.reason(), sender.getName());
                // The start delay in the reply is recomputed here from
                // 'maintenance.scheduling.start-warning-seconds', floored at 15 s, rather than
                // read back from what scheduleServer stored.
                long warningSeconds = Math.max(15L, plugin.getConfig().getLong("maintenance.scheduling.start-warning-seconds", 300L));
                String suffix = input.durationMs() > 0 ? " &7(Duration: &f" + TextUtil.niceTimeLeft(input.durationMs()) + "&7)" : "";
                msg(sender, "&aServer maintenance scheduled to start in &f" + TextUtil.niceTimeLeft(warningSeconds * 1000L) + "&a." + suffix + " &7Reason: &f" + input.reason());
            } else {
                msg(sender, "&cUsage: /maintenance server <on|off> [reason...] [duration]");
            }
            return true;
        }
        if (args[0].equalsIgnoreCase("world")) {
            if (args.length < 3) {
                msg(sender, "&cUsage: /maintenance world <world> <on|off> [reason...] [duration]");
                return true;
            }
            // Tries the exact name first and then a case-insensitive scan of the loaded worlds, so
            // 'World_Nether' finds 'world_nether'.
            World world = Bukkit.getWorld(args[1]);
            if (world == null) {
                for (World candidate : Bukkit.getWorlds()) {
                    if (candidate.getName().equalsIgnoreCase(args[1])) {
                        world = candidate;
                        break;
                    }
                }
            }
            if (world == null) {
                msg(sender, "&cThat world was not found.");
                return true;
            }
            String action = args[2].toLowerCase(Locale.ROOT);
            if (action.equals("off") || action.equals("disable")) {
                // From here on the resolved world's own name is used, not the typed argument.
                plugin.getMaintenance().disableWorld(world.getName(), sender.getName(), false);
                msg(sender, "&aWorld maintenance disabled or cancelled for &f" + world.getName() + "&a.");
            } else if (action.equals("on") || action.equals("enable")) {
                MaintenanceInput input = parseMaintenanceInput(args, 3);
                plugin.getMaintenance().scheduleWorld(world.getName(), input.durationMs(), input.reason(), sender.getName());
                long warningSeconds = Math.max(15L, plugin.getConfig().getLong("maintenance.scheduling.start-warning-seconds", 300L));
                String suffix = input.durationMs() > 0 ? " &7(Duration: &f" + TextUtil.niceTimeLeft(input.durationMs()) + "&7)" : "";
                msg(sender, "&aWorld maintenance scheduled for &f" + world.getName() + "&a in &f" + TextUtil.niceTimeLeft(warningSeconds * 1000L) + "&a." + suffix + " &7Reason: &f" + input.reason());
            } else {
                msg(sender, "&cUsage: /maintenance world <world> <on|off> [reason...] [duration]");
            }
            return true;
        }
        msg(sender, "&cUsage: /maintenance <status|server|world>");
        return true;
    }

    /**
     * Flips AFK state. Any arguments become the reason text passed to the AFK manager, which is
     * empty when there are none.
     */
    private boolean cmdAfk(CommandSender sender, String[] args) {
        Player p = requirePlayer(sender); if (p == null) return true;
        if (plugin.getAfkManager() == null) { msg(sender, "&cAFK is not available."); return true; }
        boolean newState = !plugin.getAfkManager().isAfk(p.getUniqueId());
        plugin.getAfkManager().setAfk(p.getUniqueId(), newState, args.length == 0 ? "" : String.join(" ", args));
        msg(sender, newState ? "&aYou are now marked AFK." : "&aYou are no longer AFK.");
        return true;
    }

    /**
     * Nickname changes need the nick manager and 'nicks.enabled'. Two or more arguments with
     * nick.others mean player, then nickname. Without that node all arguments form the sender's
     * own nickname, so '/nick Steve Cool' sets the sender's nick to 'Steve Cool'. 'off' clears the
     * nickname, and a false result from setNick is reported as blocked or invalid.
     */
    private boolean cmdNick(CommandSender sender, String[] args) {
        if (plugin.getNickManager() == null || !plugin.getConfig().getBoolean("nicks.enabled", true)) { msg(sender, "&cNicknames are disabled."); return true; }
        if (args.length == 0) { msg(sender, "&cUsage: /nick <nickname>|off or /nick <player> <nickname>"); return true; }
        if (args.length >= 2 && sender.hasPermission("megaessentials.nick.others")) {
            Player target = getOnlinePlayerExact(args[0]);
            if (target == null) { msg(sender, "&cPlayer not found."); return true; }
            String nick = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            if (nick.equalsIgnoreCase("off")) { plugin.getNickManager().clearNick(target); msg(sender, "&aCleared nickname for &f" + target.getName() + "&a."); return true; }
            if (!plugin.getNickManager().setNick(target, nick)) { msg(sender, "&cThat nickname is blocked or invalid."); return true; }
            msg(sender, "&aSet nickname for &f" + target.getName() + "&a.");
            return true;
        }
        Player self = requirePlayer(sender); if (self == null) return true;
        if (args[0].equalsIgnoreCase("off")) { plugin.getNickManager().clearNick(self); msg(sender, "&aNickname cleared."); return true; }
        if (!plugin.getNickManager().setNick(self, String.join(" ", args))) { msg(sender, "&cThat nickname is blocked or invalid."); return true; }
        msg(sender, "&aNickname updated.");
        return true;
    }

    /**
     * All arguments are joined into the display name to look up, so nicknames with spaces work. A
     * missing nick manager gives the same not-found reply.
     */
    private boolean cmdRealname(CommandSender sender, String[] args) {
        if (args.length < 1) { msg(sender, "&cUsage: /realname <display>"); return true; }
        String real = plugin.getNickManager() == null ? null : plugin.getNickManager().findRealName(String.join(" ", args));
        if (real == null) { msg(sender, "&cNo matching real name found."); return true; }
        msg(sender, "&aReal name: &f" + real);
        return true;
    }

    /**
     * Shows a player's latency; naming another player needs ping.others. Colour bands are green up
     * to 80 ms, yellow up to 150 ms and red above that. If getPing throws, 0 is shown.
     */
    private boolean cmdPing(CommandSender sender, String[] args) {
        Player target;
        if (args.length >= 1) {
            if (!sender.hasPermission("megaessentials.ping.others")) { msg(sender, "&cNo permission."); return true; }
            target = getOnlinePlayerExact(args[0]);
        } else {
            target = requirePlayer(sender); if (target == null) return true;
        }
        if (target == null) { msg(sender, "&cPlayer not found."); return true; }
        int ping = 0;
        try { ping = target.getPing(); } catch (Throwable ignored) {}
        String color = ping <= 80 ? "&a" : ping <= 150 ? "&e" : "&c";
        msg(sender, "&7Ping for &f" + target.getName() + "&7: " + color + ping + "ms");
        return true;
    }

    /**
     * Prints three TPS averages, used and maximum heap in MiB (1,048,576 bytes each), and JVM
     * uptime. Uptime example: 93,780,000 ms is 1 day with 7,380,000 left, which is 2 hours with
     * 180,000 left, which is 3 minutes, giving '1d 2h 3m'.
     */
    private boolean cmdServerstats(CommandSender sender) {
        double[] tps = Bukkit.getTPS();
        long used = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576L;
        long max = Runtime.getRuntime().maxMemory() / 1048576L;
        long uptime = java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime();
        long days = uptime / 86400000L; uptime %= 86400000L;
        long hours = uptime / 3600000L; uptime %= 3600000L;
        long minutes = uptime / 60000L;
        msg(sender, "&8&m---&r &b&lServer Stats &8&m---");
        msg(sender, "&7TPS: &a" + String.format(Locale.US, "%.1f", tps[0]) + " &8/ &a" + String.format(Locale.US, "%.1f", tps[1]) + " &8/ &a" + String.format(Locale.US, "%.1f", tps[2]));
        msg(sender, "&7Players: &f" + Bukkit.getOnlinePlayers().size() + "&8/&f" + Bukkit.getMaxPlayers() + " online");
        msg(sender, "&7RAM: &f" + used + "MB &8/ &f" + max + "MB");
        msg(sender, "&7Uptime: &f" + days + "d " + hours + "h " + minutes + "m");
        msg(sender, "&7Worlds loaded: &f" + Bukkit.getWorlds().size());
        return true;
    }

    /**
     * Suggests completions by command name. The checks run in a fixed order and most blocks
     * return, so a name handled by an earlier block never reaches the later ones. Names not
     * matched here go to the delegated handlers.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command != null ? command.getName().toLowerCase(Locale.ROOT) : "";
        String last = args.length == 0 ? "" : args[args.length - 1];
        final String lastLower = last == null ? "" : last.toLowerCase(Locale.ROOT);

        // Case-insensitive prefix filter on the word being typed. With an empty prefix the input
        // list is returned as is; otherwise null entries are dropped while filtering.
        java.util.function.Function<List<String>, List<String>> filter = (c) -> {
            if (c == null || c.isEmpty() || lastLower.isEmpty()) return (c == null ? Collections.emptyList() : c);
            List<String> out = new ArrayList<>();
            for (String s : c) {
                if (s == null) continue;
                if (s.toLowerCase(Locale.ROOT).startsWith(lastLower)) out.add(s);
            }
            return out;
        };

        // Player-targeting commands
        if (name.equals("tp") || name.equals("tphere") || name.equals("tpa")
                || name.equals("msg") || name.equals("reply") || name.equals("ban") || name.equals("kick") || name.equals("mute")
                || name.equals("unmute") || name.equals("heal") || name.equals("feed") || name.equals("invsee") || name.equals("endersee")
                || name.equals("clearinv") || name.equals("god") || name.equals("vanish")
                || name.equals("pay") || name.equals("balance")) {
            // One-argument player suggestions
            if (args.length == 1) {
                return filter.apply(onlineNames());
            }

            // /tp <player> <target>
            if (name.equals("tp") && args.length == 2) {
                return filter.apply(onlineNames());
            }

            // Second-argument player suggestions
            if (args.length == 2 && (name.equals("heal") || name.equals("feed") || name.equals("clearinv") || name.equals("god") || name.equals("vanish"))) {
                return filter.apply(onlineNames());
            }
            return Collections.emptyList();
        }

        // /gamemode suggestions
        if (name.equals("gamemode")) {
            if (args.length == 1) {
                // Numeric aliases 0 to 3 are offered because parseGamemode accepts them as well as
                // the names.
                return filter.apply(Arrays.asList("survival", "creative", "adventure", "spectator", "0", "1", "2", "3"));
            }
            if (args.length == 2) {
                return filter.apply(onlineNames());
            }
            return Collections.emptyList();
        }
        if (name.equals("gmc") || name.equals("gms") || name.equals("gma") || name.equals("gmsp")) {
            if (args.length == 1) {
                return filter.apply(onlineNames());
            }
            return Collections.emptyList();
        }

        if (name.equals("tpacancel")) {
            // No args.
            return Collections.emptyList();
        }
        if (name.equals("tempban")) {
            if (args.length == 1) return filter.apply(onlineNames());
            if (args.length == 2) {
                // Sample durations in the format parseDuration accepts.
                List<String> durations = Arrays.asList("10m", "30m", "1h", "6h", "12h", "1d", "3d", "7d", "30d");
                return filter.apply(durations);
            }
            return Collections.emptyList();
        }
        if (name.equals("eco")) {
            if (args.length == 1) {
                return filter.apply(Arrays.asList("give", "take", "set"));
            }
            if (args.length == 2) {
                return filter.apply(onlineNames());
            }
            return Collections.emptyList();
        }
        if (name.equals("link")) {
            // Free-text Discord username. No suggestions needed.
            return Collections.emptyList();
        }
        if (name.equals("shop")) {
            if (args.length == 1) {
                List<String> opts = new ArrayList<>();
                opts.add("search");
                opts.add("sales");
                opts.add("category");
                opts.add("browse");
                opts.add("price");
                opts.add("buy");
                opts.add("sell");
                opts.addAll(economy().shopCategories());
                // Item keys are capped at 120 but categories are not, which keeps the
                // first-argument list from holding every item.
                opts.addAll(economy().shopItems().stream().map(ShopItem::key).limit(120).toList());
                return filter.apply(opts);
            }
            if (args.length == 2 && (args[0].equalsIgnoreCase("search") || args[0].equalsIgnoreCase("price") || args[0].equalsIgnoreCase("buy") || args[0].equalsIgnoreCase("sell"))) {
                return filter.apply(economy().shopItems().stream().map(ShopItem::key).limit(120).toList());
            }
            if (args.length == 2 && (args[0].equalsIgnoreCase("category") || args[0].equalsIgnoreCase("browse"))) {
                return filter.apply(economy().shopCategories());
            }
            if (args.length == 3 && (args[0].equalsIgnoreCase("buy") || args[0].equalsIgnoreCase("sell"))) {
                return filter.apply(List.of("1", "2", "4", "8", "16"));
            }
            return Collections.emptyList();
        }

        if (name.equals("dimensionlock") || name.equals("dimlock")) {
            if (args.length == 1) return filter.apply(List.of("nether", "end"));
            if (args.length == 2) return filter.apply(List.of("info", "off", "until"));
            return Collections.emptyList();
        }
        // There is no return when args.length is not 1, so the call continues through the later
        // checks and then to the delegated handlers.
        if (name.equals("nick")) {
            if (args.length == 1) return filter.apply(List.of("off"));
        }
        if (name.equals("ping")) {
            if (args.length == 1) return filter.apply(onlineNames());
        }
        if (name.equals("maintenance")) {
            if (args.length == 1) return filter.apply(Arrays.asList("status", "server", "world"));
            if (args.length == 2 && args[0].equalsIgnoreCase("server")) return filter.apply(Arrays.asList("on", "off"));
            if (args.length == 2 && args[0].equalsIgnoreCase("world")) {
                List<String> worlds = Bukkit.getWorlds().stream().map(org.bukkit.generator.WorldInfo::getName).sorted().toList();
                return filter.apply(worlds);
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("world")) return filter.apply(Arrays.asList("on", "off"));
            // Duration hints appear once the reason may have started, and only while the current
            // token is empty or begins with a digit, matching where parseMaintenanceInput looks
            // for a duration.
            if ((args.length >= 3 && args[0].equalsIgnoreCase("server") && args[1].equalsIgnoreCase("on")) || (args.length >= 4 && args[0].equalsIgnoreCase("world") && args[2].equalsIgnoreCase("on"))) {
                if (last.isBlank() || Character.isDigit(last.charAt(0))) {
                    return filter.apply(Arrays.asList("15m", "30m", "1h", "2h", "6h", "12h", "1d"));
                }
            }
            return Collections.emptyList();
        }
        if (name.equals("pvpzone")) {
            if (args.length == 1) return filter.apply(Arrays.asList("pos1", "pos2", "setspawn", "enable", "disable", "info", "reset"));
            return Collections.emptyList();
        }
        if (name.equals("mel")) {
            if (args.length == 1) return filter.apply(Arrays.asList("reload", "status"));
            return Collections.emptyList();
        }

        // Warp name completion.
        if (name.equals("warp") || name.equals("delwarp")) {
            if (args.length == 1) {
                // An error from the data store produces no suggestions instead of an exception.
                try { return filter.apply(new ArrayList<>(plugin.getDataStore().getWarpNames())); }
                catch (Throwable ignored) {}
            }
            return Collections.emptyList();
        }
        // Home-name tab completion for player-only commands.
        if (name.equals("home") || name.equals("delhome") || name.equals("sethome") || name.equals("renamehome")) {
            // Offers the sender's home names or, for staff, another online player's. staffOther
            // accepts three nodes, and the second-argument lists apply only to those holders.
            // Console gets nothing.
            if (sender instanceof Player p) {
                boolean staffOther = sender.hasPermission("megaessentials.homes.other")
                        || sender.hasPermission("megaessentials.homes.admin")
                        || sender.hasPermission("megaessentials.renamehome.others");
                if (name.equals("home") && args.length == 1) {
                    List<String> homes = new ArrayList<>(
                            plugin.getDataStore().getHomeNames(p.getUniqueId()));
                    Collections.sort(homes);
                    return filter.apply(homes);
                }
                if (name.equals("home") && staffOther && args.length == 2) {
                    Player target = Bukkit.getPlayerExact(args[0]);
                    if (target != null) {
                        List<String> homes = new ArrayList<>(
                                plugin.getDataStore().getHomeNames(target.getUniqueId()));
                        Collections.sort(homes);
                        return filter.apply(homes);
                    }
                }
                if ((name.equals("delhome") || name.equals("renamehome")) && staffOther && args.length == 1) {
                    List<String> homes = new ArrayList<>(
                            plugin.getDataStore().getHomeNames(p.getUniqueId()));
                    Collections.sort(homes);
                    return filter.apply(homes);
                }
                if ((name.equals("delhome") || name.equals("renamehome")) && staffOther && args.length == 2) {
                    Player target = Bukkit.getPlayerExact(args[0]);
                    if (target != null) {
                        List<String> homes = new ArrayList<>(
                                plugin.getDataStore().getHomeNames(target.getUniqueId()));
                        Collections.sort(homes);
                        return filter.apply(homes);
                    }
                    // fall back to own homes when args[0] is not an online player
                    List<String> homes = new ArrayList<>(
                            plugin.getDataStore().getHomeNames(p.getUniqueId()));
                    Collections.sort(homes);
                    return filter.apply(homes);
                }
                if (args.length == 1) {
                    List<String> homes = new ArrayList<>(
                            plugin.getDataStore().getHomeNames(p.getUniqueId()));
                    Collections.sort(homes);
                    return filter.apply(homes);
                }
                return Collections.emptyList();
            }
            return Collections.emptyList();
        }
        // Delegated handlers receive the raw, not lower-cased, current token and do their own
        // filtering; their results are returned without the filter above.
        List<String> extraCompletions = delegatedTabComplete(name, sender, args, last);
        if (extraCompletions != null && !extraCompletions.isEmpty()) {
            return extraCompletions;
        }

        return Collections.emptyList();
    }

    // Dimension lock command.
    // /dimensionlock <nether|end> <info|off|until> <yyyy-MM-dd HH:mm>

    private boolean cmdDimensionLock(CommandSender sender, String[] args) {
        // Edits a dimension lock stored under 'dimension-locks.nether' or 'dimension-locks.end',
        // with 'the_end' accepted too. 'info' reports the config and the lock service's time left;
        // 'off', 'disable' or 'unlock' sets enabled to false; 'until' stores an unlock time.
        // Changes are written to config, saved, and then the lock service is reloaded, in that
        // order, so the service reads the new values.
        if (args.length < 2) {
            msg(sender, "&cUsage: /dimensionlock <nether|end> <info|off|until> [yyyy-MM-dd HH:mm]");
            return true;
        }
        String target = args[0].toLowerCase(Locale.ROOT);
        String base = switch (target) {
            case "nether" -> "dimension-locks.nether";
            case "end", "the_end" -> "dimension-locks.end";
            default -> null;
        };
        if (base == null) {
            msg(sender, "&cChoose either &fnether &cor &fend&c.");
            return true;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        if (action.equals("info")) {
            boolean enabled = plugin.getConfig().getBoolean(base + ".enabled", false);
            String mode = plugin.getConfig().getString(base + ".mode", "DURATION");
            String until = plugin.getConfig().getString(base + ".until", "not set");
            // The first letter of the typed target is capitalised, so 'nether' prints as 'Nether'.
            msg(sender, "&bDimension Lock &8• &f" + target.substring(0, 1).toUpperCase(Locale.ROOT) + target.substring(1));
            msg(sender, "&7Enabled: &f" + (enabled ? "Yes" : "No") + " &8• &7Mode: &f" + mode);
            if ("UNTIL".equalsIgnoreCase(mode)) msg(sender, "&7Unlocks at: &f" + until);
            if (plugin.getDimensionLocks().isLocked(target.equals("nether") ? World.Environment.NETHER : World.Environment.THE_END)) {
                msg(sender, "&7Time left: &f" + TextUtil.niceTimeLeft(plugin.getDimensionLocks().timeLeftMillis(target.equals("nether") ? World.Environment.NETHER : World.Environment.THE_END)));
            }
            return true;
        }
        if (action.equals("off") || action.equals("disable") || action.equals("unlock")) {
            plugin.getConfig().set(base + ".enabled", false);
            plugin.saveConfig();
            plugin.getDimensionLocks().reload();
            msg(sender, plugin.getConfig().getString("dimension-locks.messages.cleared", "&aThe &f{dimension}&a lock has been cleared.").replace("{dimension}", target.equals("nether") ? "Nether" : "End"));
            return true;
        }
        if (action.equals("until")) {
            if (args.length < 3) {
                msg(sender, "&cUsage: /dimensionlock <nether|end> until <yyyy-MM-dd> <HH:mm>");
                return true;
            }
            // The remaining arguments are joined and underscores become spaces, so a date and time
            // typed as one token with '_' between them reads the same as the two-token form.
            String input = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).replace('_', ' ').trim();
            long millis = plugin.getDimensionLocks().parseUntilMillis(input);
            // Any result that is not after the current time is refused.
            if (millis <= System.currentTimeMillis()) {
                msg(sender, "&cThat date/time is invalid or already in the past. Use &fyyyy-MM-dd HH:mm&c.");
                return true;
            }
            plugin.getConfig().set(base + ".enabled", true);
            plugin.getConfig().set(base + ".mode", "UNTIL");
            // The typed text is stored rather than the parsed milliseconds.
            plugin.getConfig().set(base + ".until", input);
            plugin.saveConfig();
            plugin.getDimensionLocks().reload();
            msg(sender, plugin.getConfig().getString("dimension-locks.messages.updated", "&aUpdated the &f{dimension}&a lock. It will open at &f{until}&a.")
                    .replace("{dimension}", target.equals("nether") ? "Nether" : "End")
                    .replace("{until}", input));
            return true;
        }
        msg(sender, "&cUsage: /dimensionlock <nether|end> <info|off|until> [yyyy-MM-dd HH:mm]");
        return true;
    }

    /**
     * Configures the PvP arena through PvpArenaManager using the player's current position.
     * 'enable' needs both corners and uses the current position as spawn when none is set. Setting
     * a corner or the spawn does not change the enabled state here.
     */
    private boolean cmdPvpZone(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        if (args.length < 1) {
            msg(sender, "&cUsage: /pvpzone <pos1|pos2|setspawn|enable|disable|info|reset>");
            return true;
        }
        PvpArenaManager arena = plugin.getPvpArena();
        if (arena == null) {
            msg(sender, "&cPvP arena manager is not available.");
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "pos1" -> {
                arena.setPos1(player.getLocation());
                msg(sender, "&aPvP arena position 1 set to &f" + player.getLocation().getBlockX() + "&7, &f" + player.getLocation().getBlockY() + "&7, &f" + player.getLocation().getBlockZ() + "&a in &f" + player.getWorld().getName() + "&a.");
            }
            case "pos2" -> {
                arena.setPos2(player.getLocation());
                msg(sender, "&aPvP arena position 2 set to &f" + player.getLocation().getBlockX() + "&7, &f" + player.getLocation().getBlockY() + "&7, &f" + player.getLocation().getBlockZ() + "&a in &f" + player.getWorld().getName() + "&a.");
            }
            case "setspawn", "spawn" -> {
                arena.setSpawn(player.getLocation());
                msg(sender, "&aPvP arena spawn set to your current position.");
            }
            case "enable" -> {
                if (!arena.hasRegion()) {
                    msg(sender, "&cSet both arena corners first with &f/pvpzone pos1 &cand &f/pvpzone pos2&c.");
                    return true;
                }
                // A spawn set earlier is kept; only a missing one is filled in.
                if (arena.getSpawnLocation() == null) {
                    arena.setSpawn(player.getLocation());
                }
                arena.setEnabled(true);
                msg(sender, "&aPvP arena enabled. PvP is now only allowed inside the arena region.");
            }
            case "disable" -> {
                arena.setEnabled(false);
                msg(sender, "&ePvP arena disabled. Global PvP restriction has been turned off.");
            }
            case "info" -> {
                msg(sender, "&bPvP Arena");
                msg(sender, "&7Enabled: &f" + (arena.isEnabled() ? "Yes" : "No"));
                msg(sender, "&7Region: &f" + arena.describeRegion());
                Location spawn = arena.getSpawnLocation();
                if (spawn != null) {
                    msg(sender, "&7Spawn: &f" + spawn.getWorld().getName() + " &7(" + spawn.getBlockX() + ", " + spawn.getBlockY() + ", " + spawn.getBlockZ() + ")");
                } else {
                    msg(sender, "&7Spawn: &fNot set");
                }
                msg(sender, "&7Reset delay: &f" + arena.resetDelaySeconds() + "s");
                msg(sender, "&7Combat tag: &f" + arena.combatTagSeconds() + "s");
                msg(sender, "&7Commands blocked inside: &f" + (arena.blockCommandsInArena() ? "Yes" : "No"));
            }
            case "reset" -> {
                arena.resetArena(true);
                msg(sender, "&aPvP arena cleanup/reset ran successfully.");
            }
            default -> msg(sender, "&cUsage: /pvpzone <pos1|pos2|setspawn|enable|disable|info|reset>");
        }
        return true;
    }

    /**
     * Broadcasts to the online players. The first argument, compared case-insensitively, selects a
     * mode: --actionbar, --sound, --title, or none for a chat broadcast with the config prefix. In
     * the three flag modes each per-player send is wrapped in a catch, so one failure does not
     * stop delivery to the rest.
     */
    private boolean cmdBroadcast(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix", "") + "&cUsage: /broadcast <message>"));
            sender.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix", "") + "&7Also supported: &f/broadcast --title <title> | <subtitle>&7, &f/broadcast --actionbar <message>&7, &f/broadcast --sound <SOUND_NAME>"));
            return true;
        }
        String prefix = plugin.getConfig().getString("prefix", "");
        String flag = args[0].toLowerCase(Locale.ROOT);
        if (flag.equals("--actionbar")) {
            if (args.length < 2) {
                sender.sendMessage(TextUtil.color(prefix + "&cUsage: /broadcast --actionbar <message>"));
                return true;
            }
            String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            net.kyori.adventure.text.Component comp = TextUtil.component(TextUtil.color(message));
            for (Player player : Bukkit.getOnlinePlayers()) {
                try { player.sendActionBar(comp); } catch (Throwable ignored) {}
            }
            sender.sendMessage(TextUtil.color(prefix + "&aSent actionbar broadcast."));
            return true;
        }
        if (flag.equals("--sound")) {
            if (args.length < 2) {
                sender.sendMessage(TextUtil.color(prefix + "&cUsage: /broadcast --sound <SOUND_NAME>"));
                return true;
            }
            Sound sound;
            try {
                // Sound names are upper-cased before lookup, so 'entity_player_levelup' matches
                // ENTITY_PLAYER_LEVELUP; an unknown name is reported and nothing is played.
                sound = Sound.valueOf(args[1].toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                sender.sendMessage(TextUtil.color(prefix + "&cUnknown sound: &f" + args[1]));
                return true;
            }
            for (Player player : Bukkit.getOnlinePlayers()) {
                // The sound plays at each player's own location at volume 1 and pitch 1, so every
                // listener hears it at the same level.
                try { player.playSound(player.getLocation(), sound, 1f, 1f); } catch (Throwable ignored) {}
            }
            sender.sendMessage(TextUtil.color(prefix + "&aPlayed sound broadcast: &f" + sound.name()));
            return true;
        }
        if (flag.equals("--title")) {
            if (args.length < 2) {
                sender.sendMessage(TextUtil.color(prefix + "&cUsage: /broadcast --title <title> | <subtitle>"));
                return true;
            }
            String raw = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
            String titleText = raw;
            String subtitleText = "";
            // Title and subtitle are split in priority order: two quoted segments, then ' | ' with
            // spaces around it, then '||'. Example: "Welcome" "Have fun" gives the title Welcome
            // and the subtitle Have fun, and 'Hello | World' splits on the spaced bar. With no
            // separator the whole text is the title and the subtitle is empty.
            List<String> quoted = extractQuotedSegments(raw);
            if (quoted.size() >= 2) {
                titleText = quoted.get(0);
                subtitleText = quoted.get(1);
            } else if (raw.contains(" | ")) {
                String[] parts = raw.split("\\s\\|\\s", 2);
                titleText = parts[0];
                subtitleText = parts.length > 1 ? parts[1] : "";
            } else if (raw.contains("||")) {
                String[] parts = raw.split("\\|\\|", 2);
                titleText = parts[0].trim();
                subtitleText = parts.length > 1 ? parts[1].trim() : "";
            }
            // The title fades in over 300 ms, stays for 3 s and fades out over 700 ms.
            Title title = Title.title(
                    TextUtil.component(TextUtil.color(titleText)),
                    TextUtil.component(TextUtil.color(subtitleText)),
                    Title.Times.times(java.time.Duration.ofMillis(300), java.time.Duration.ofSeconds(3), java.time.Duration.ofMillis(700))
            );
            for (Player player : Bukkit.getOnlinePlayers()) {
                try { player.showTitle(title); } catch (Throwable ignored) {}
            }
            sender.sendMessage(TextUtil.color(prefix + "&aSent title broadcast."));
            return true;
        }
        // Without a recognised flag, all arguments, the first one included, form a chat broadcast
        // with '[Broadcast]' after the prefix.
        String msg = String.join(" ", args);
        Bukkit.broadcastMessage(TextUtil.color(prefix + "&e[Broadcast]&r " + msg));
        return true;
    }

    /**
     * Collects the contents of each double-quoted run that holds at least one character; empty
     * quotes and an unclosed quote add nothing.
     */
    private List<String> extractQuotedSegments(String input) {
        List<String> out = new ArrayList<>();
        if (input == null || input.isBlank()) return out;
        Matcher matcher = Pattern.compile("\"([^\"]+)\"").matcher(input);
        while (matcher.find()) {
            out.add(matcher.group(1));
        }
        return out;
    }

    /**
     * No argument or 'status' prints the status block; 'reload' calls reloadAll and reports the
     * elapsed milliseconds; anything else prints usage. After a successful reload the subsystem
     * line is fixed text, and only an exception from reloadAll produces the failure message.
     */
    private boolean cmdMel(CommandSender sender, String[] args) {
        String prefix = plugin.getConfig().getString("prefix", "");
        if (args.length != 0 && !args[0].equalsIgnoreCase("status")) {
            if (!args[0].equalsIgnoreCase("reload")) {
                sender.sendMessage(TextUtil.color(prefix + "&cUsage: /mel <reload|status>"));
                return true;
            }
            long started = System.currentTimeMillis();
            sender.sendMessage(TextUtil.color(prefix + "&7Reloading MegaEssentialsLite..."));
            try {
                plugin.reloadAll();
                long elapsed = System.currentTimeMillis() - started;
                sender.sendMessage(TextUtil.color(prefix + "&a[MEL] Reload complete in &f" + elapsed + "ms&a."));
                sender.sendMessage(TextUtil.color(prefix + "&7Economy: &aOK &8| &7Discord: &aOK &8| &7Maintenance: &aOK &8| &7Broadcasts: &aOK"));
            } catch (Throwable t) {
                sender.sendMessage(TextUtil.color(prefix + "&c[MEL] Reload failed: &f" + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage())));
            }
            return true;
        }
        sender.sendMessage(TextUtil.color(prefix + "&8&m---&r &b&lMegaEssentialsLite &7Status &8&m---"));
        sender.sendMessage(TextUtil.color(prefix + "&7Economy: &a" + (plugin.getEconomy() != null ? "OK" : "Unavailable")));
        // Discord has three states: Ready when the service exists and reports ready, 'Starting /
        // Offline' when 'discord.enabled' is true but it is not ready, and Disabled otherwise.
        sender.sendMessage(TextUtil.color(prefix + "&7Discord: &f" + (plugin.getDiscord() != null && plugin.getDiscord().isReady() ? "Ready" : (plugin.getConfig().getBoolean("discord.enabled", false) ? "Starting / Offline" : "Disabled"))));
        sender.sendMessage(TextUtil.color(prefix + "&7Maintenance: &f" + (plugin.getMaintenance() != null && plugin.getMaintenance().isEnabled() ? "Enabled" : "Disabled") + " &8(" + (plugin.getMaintenance() == null ? 0 : plugin.getMaintenance().activeStates().size()) + " active)"));
        sender.sendMessage(TextUtil.color(prefix + "&7Trade: &f" + (plugin.getTradeManager() != null ? "Loaded" : "Disabled")));
        sender.sendMessage(TextUtil.color(prefix + "&7Broadcasts: &f" + (plugin.getBroadcastManager() != null ? "Loaded" : "Disabled")));
        return true;
    }

    /**
     * Sends a staff message to every online holder of megaessentials.staffchat and to the console.
     * The sender may be the console, in which case its name is used.
     */
    private boolean cmdStaffChat(CommandSender sender, String[] args) {
        if (args.length < 1) { sender.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix", "") + "&cUsage: /staffchat <message>")); return true; }
        String msg = String.join(" ", args);
        String prefix = plugin.getConfig().getString("prefix", "");
        String out = TextUtil.color(prefix + "&d[Staff]&r " + sender.getName() + "&7: &f" + msg);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("megaessentials.staffchat")) p.sendMessage(out);
        }
        Bukkit.getConsoleSender().sendMessage(out);
        return true;
    }

    /**
     * Lists the sender's homes in the data store's iteration order, unlike the sorted list that
     * /home prints with no arguments.
     */
    private boolean cmdHomes(CommandSender sender) {
        if (!(sender instanceof Player p)) { sender.sendMessage(TextUtil.color("&cPlayers only.")); return true; }
        java.util.Set<String> names = plugin.getDataStore().getHomeNames(p.getUniqueId());
        String prefix = plugin.getConfig().getString("prefix", "");
        if (names.isEmpty()) { p.sendMessage(TextUtil.color(prefix + "&7You have no homes. Use &f/sethome <name>&7.")); return true; }
        p.sendMessage(TextUtil.color(prefix + "&bHomes &7(" + names.size() + "): &f" + String.join("&7, &f", names)));
        return true;
    }

    /**
     * Sets a game mode from a name or short form. Targeting another player needs gamemode.others
     * or gamemode.other, and console must name a player. When sender and target are the same, one
     * message is sent; otherwise both are told. Example: '/gamemode 1 Steve' puts an online Steve
     * into creative.
     */
    private boolean cmdGamemode(CommandSender sender, String[] args) {
        // /gamemode <survival|creative|adventure|spectator> [player]
        if (args.length < 1) {
            sender.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix", "") + "&cUsage: /gamemode <survival|creative|adventure|spectator> [player]"));
            return true;
        }
        GameMode gm = parseGamemode(args[0]);
        if (gm == null) {
            sender.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix", "") + "&cUnknown gamemode. Use survival/creative/adventure/spectator."));
            return true;
        }
        Player target;
        if (args.length >= 2) {
            if (!sender.hasPermission("megaessentials.gamemode.others") && !sender.hasPermission("megaessentials.gamemode.other")) {
                sender.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix", "") + "&cYou don't have permission to change other players' gamemode."));
                return true;
            }
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix", "") + "&cPlayer not found."));
                return true;
            }
        } else {
            if (!(sender instanceof Player p)) { sender.sendMessage(TextUtil.color("&cConsole must specify a player.")); return true; }
            target = p;
        }
        target.setGameMode(gm);
        String prefix = plugin.getConfig().getString("prefix", "");
        if (sender.equals(target)) {
            target.sendMessage(TextUtil.color(prefix + "&aGamemode set to &f" + gm.name().toLowerCase(Locale.ROOT) + "&a."));
        } else {
            sender.sendMessage(TextUtil.color(prefix + "&aSet &f" + target.getName() + "&a's gamemode to &f" + gm.name().toLowerCase(Locale.ROOT) + "&a."));
            target.sendMessage(TextUtil.color(prefix + "&aYour gamemode was set to &f" + gm.name().toLowerCase(Locale.ROOT) + "&a by &f" + sender.getName() + "&a."));
        }
        return true;
    }

    /**
     * Trimmed, lower-cased mapping: the digits 0 to 3, the letters s, c and a, 'sp' or 'spec', or
     * the full names. Anything else gives null, which is reported as unknown.
     */
    private GameMode parseGamemode(String raw) {
        if (raw == null) return null;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        return switch (s) {
            case "0", "s", "survival" -> GameMode.SURVIVAL;
            case "1", "c", "creative" -> GameMode.CREATIVE;
            case "2", "a", "adventure" -> GameMode.ADVENTURE;
            case "3", "sp", "spec", "spectator" -> GameMode.SPECTATOR;
            default -> null;
        };
    }

    /**
     * Both paths return true, so Bukkit never adds usage text.
     */
    private boolean cmdAnvil(CommandSender sender) {
        if (!(sender instanceof Player p)) { sender.sendMessage(TextUtil.color("&cPlayers only.")); return true; }
        // Some API versions may not have openAnvil(Location, boolean). Use reflection-free safe fallback.
        try {
            p.openAnvil(p.getLocation(), true);
            return true;
        } catch (Throwable ignored) {
            // Fallback: create a throwaway anvil inventory that is bound to the player.
            Inventory inv = Bukkit.createInventory(p, InventoryType.ANVIL, TextUtil.color("&8Anvil"));
            p.openInventory(inv);
            return true;
        }
    }

    /**
     * Prints the configured rules title and lines. Setting 'rules.enabled' to false blocks the
     * command, console skips the in-method permission check, and null entries in 'rules.lines' are
     * skipped.
     */
    private boolean cmdRules(CommandSender sender) {
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("rules.enabled", true)) {
            sender.sendMessage(TextUtil.color(cfg.getString("prefix", "") + "&cRules are disabled."));
            return true;
        }
        if (sender instanceof Player && !sender.hasPermission("megaessentials.rules")) {
            sender.sendMessage(TextUtil.color(cfg.getString("prefix", "") + "&cYou don't have permission."));
            return true;
        }
        String title = cfg.getString("rules.title", "&b&lServer Rules");
        sender.sendMessage(TextUtil.color(title));
        for (String line : cfg.getStringList("rules.lines")) {
            if (line == null) continue;
            sender.sendMessage(TextUtil.color(line));
        }
        return true;
    }

    /**
     * Warps check 'warps.enabled' directly rather than using moduleEnabled. The name is passed as
     * typed, so any case handling is left to the data store. The teleport goes through the queue
     * with saveBack as the callback, like /spawn and /home.
     */
    private boolean cmdWarp(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) { sender.sendMessage(TextUtil.color("&cPlayers only.")); return true; }
        if (!plugin.getConfig().getBoolean("warps.enabled", true)) {
            p.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix","") + "&cWarps are disabled."));
            return true;
        }
        if (args.length < 1) { p.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix","") + "&cUsage: /warp <name>")); return true; }
        String name = args[0];
        Location loc = plugin.getDataStore().getWarp(name);
        if (loc == null) { p.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix","") + "&cWarp not found.")); return true; }
        plugin.getTeleportQueue().queue(p, loc, plugin.getConfig().getString("prefix","") + "&aTeleported to &f" + name + "&a.", this::saveBack);
        return true;
    }

    /**
     * Lists warp names in the data store's order; console may use it.
     */
    private boolean cmdWarps(CommandSender sender) {
        if (!plugin.getConfig().getBoolean("warps.enabled", true)) {
            sender.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix","") + "&cWarps are disabled."));
            return true;
        }
        java.util.Set<String> names = plugin.getDataStore().getWarpNames();
        String prefix = plugin.getConfig().getString("prefix","");
        if (names.isEmpty()) { sender.sendMessage(TextUtil.color(prefix + "&7No warps set.")); return true; }
        sender.sendMessage(TextUtil.color(prefix + "&bWarps &7(" + names.size() + "): &f" + String.join("&7, &f", names)));
        return true;
    }

    /**
     * Stores the sender's current location under the name as typed.
     */
    private boolean cmdSetWarp(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) { sender.sendMessage(TextUtil.color("&cPlayers only.")); return true; }
        if (!plugin.getConfig().getBoolean("warps.enabled", true)) {
            p.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix","") + "&cWarps are disabled."));
            return true;
        }
        if (args.length < 1) { p.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix","") + "&cUsage: /setwarp <name>")); return true; }
        String name = args[0];
        plugin.getDataStore().setWarp(name, p.getLocation());
        p.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix","") + "&aWarp &f" + name + "&a set."));
        return true;
    }

    /**
     * Usable from console; the data store's boolean result decides between the deleted and
     * not-found replies.
     */
    private boolean cmdDelWarp(CommandSender sender, String[] args) {
        if (!plugin.getConfig().getBoolean("warps.enabled", true)) {
            sender.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix","") + "&cWarps are disabled."));
            return true;
        }
        if (args.length < 1) { sender.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix","") + "&cUsage: /delwarp <name>")); return true; }
        String name = args[0];
        boolean ok = plugin.getDataStore().deleteWarp(name);
        if (!ok) { sender.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix","") + "&cWarp not found.")); return true; }
        sender.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix","") + "&aWarp &f" + name + "&a deleted."));
        return true;
    }

    /**
     * Random teleport within a square centred on the player, not on the world centre. The
     * half-width is the smaller of the world border's half-size and teleport.rtp.max-radius, but
     * at least 64. Up to max-attempts points, at least 8, are tried. Each must be inside the
     * border and have a solid block under two air blocks, with magma and lava excluded. The first
     * safe point is queued like other teleports.
     */
    private boolean cmdRtp(CommandSender sender) {
        if (!(sender instanceof Player p)) { sender.sendMessage(TextUtil.color("&cPlayers only.")); return true; }
        World w = p.getWorld();
        WorldBorder wb = w.getWorldBorder();
        if (!plugin.getConfig().getBoolean("teleport.rtp.enabled", true)) { p.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix","") + "&cRTP is disabled.")); return true; }
        int maxRadius = plugin.getConfig().getInt("teleport.rtp.max-radius", 5000);
        int minRadius = plugin.getConfig().getInt("teleport.rtp.min-radius", 128);
        // Config values are clamped: the maximum radius to at least 256 and the minimum to between
        // 0 and the maximum, so a minimum of 9000 with a maximum of 5000 becomes 5000.
        if (maxRadius < 256) maxRadius = 256;
        if (minRadius < 0) minRadius = 0;
        if (minRadius > maxRadius) minRadius = maxRadius;
        Location center = p.getLocation();
        // Clamp the search radius by both the configured max-radius and the world border size.
        double borderRadius = wb.getSize() / 2.0;
        // Example: max-radius 5000 with a border size of 2000 gives a borderRadius of 1000 and a
        // radius of 1000.
        double radius = Math.min(borderRadius, maxRadius);
        // The 64 floor can reach past a very small border; candidates outside it are dropped by
        // the isInside test below.
        if (radius < 64) radius = 64;
        double minX = center.getX() - radius;
        double maxX = center.getX() + radius;
        double minZ = center.getZ() - radius;
        double maxZ = center.getZ() + radius;

        int maxAttempts = Math.max(8, plugin.getConfig().getInt("teleport.rtp.max-attempts", 32));
        java.util.concurrent.ThreadLocalRandom rng = java.util.concurrent.ThreadLocalRandom.current();
        Location found = null;
        for (int i = 0; i < maxAttempts; i++) {
            // Prefer a point outside the minimum radius so we don't land
            // directly on top of the player.
            double dx, dz;
            // Rejection sampling keeps the point at least minRadius away when it can. With a
            // minimum of 128, dx 100 and dz 50 give 12,500 < 16,384, so the point is drawn again.
            // After 12 draws the last point is kept even if it is too close.
            if (minRadius > 0) {
                int tries = 0;
                do {
                    dx = rng.nextDouble(-radius, radius);
                    dz = rng.nextDouble(-radius, radius);
                } while (++tries < 12 && (dx * dx + dz * dz) < (double) minRadius * minRadius);
            } else {
                dx = rng.nextDouble(-radius, radius);
                dz = rng.nextDouble(-radius, radius);
            }
            int x = (int) Math.floor(center.getX() + dx);
            int z = (int) Math.floor(center.getZ() + dz);
            // Keep the candidate inside the search square.
            if (x < minX) x = (int) Math.floor(minX);
            if (x > maxX) x = (int) Math.floor(maxX);
            if (z < minZ) z = (int) Math.floor(minZ);
            if (z > maxZ) z = (int) Math.floor(maxZ);
            // getHighestBlockYAt gives the top non-air block; the player stands one block above
            // it, centred on the block by the +0.5 offsets.
            int y = w.getHighestBlockYAt(x, z);
            Location loc = new Location(w, x + 0.5, y + 1, z + 0.5, p.getLocation().getYaw(), p.getLocation().getPitch());
            // A point outside the world border is skipped without a block check, but it still uses
            // up an attempt.
            if (!wb.isInside(loc)) continue;
            Material below = w.getBlockAt(x, y, z).getType();
            Material feet = w.getBlockAt(x, y + 1, z).getType();
            Material head = w.getBlockAt(x, y + 2, z).getType();
            // The block below must be solid and the feet and head blocks must be air. Magma is
            // solid but damaging, so it is excluded by name.
            if (below.isSolid() && feet.isAir() && head.isAir() && below != Material.LAVA && below != Material.MAGMA_BLOCK) {
                found = loc;
                break;
            }
        }
        if (found == null) {
            p.sendMessage(TextUtil.color(plugin.getConfig().getString("prefix","") + "&cCouldn't find a safe location. Try again."));
            return true;
        }
        plugin.getTeleportQueue().queue(p, found, plugin.getConfig().getString("prefix","") + "&aRandom teleported.", this::saveBack);
        return true;
    }
}
