/*
 * Keeps the server economy: cents-based balances cached in memory and written through to the
 * database, a shop catalog built from shop.yml, and short-lived Discord link and payment requests.
 * Every balance change goes through change(), which updates the cache, upserts the account row and
 * appends a signed ledger row. Shop prices are the configured base price times a dynamic
 * multiplier, computed from today's buy and sell counts, and buy prices also get the largest
 * active sale discount. Stock and daily trade counters live in maps that roll() reloads from the
 * database whenever the stock window or the day changes. load() must run first: it creates the
 * tables, fills the caches, builds the catalog and marks sales already running as announced.
 */
package com.quavora.megaessentials.economy;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.data.DataStore;
import com.quavora.megaessentials.db.Database;
import com.quavora.megaessentials.discord.DiscordBridge;
import com.quavora.megaessentials.util.ItemUtil;
import com.quavora.megaessentials.util.Messages;
import com.quavora.megaessentials.util.TextUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Balances (in cents), the ledger, the shop (shop.yml) with stock, limits, sales and dynamic pricing, and Discord linking.
 * Every change is written to the database as it is made; balance, stock and trade counters change under this object's lock.
 */
public final class EconomyService {

    /**
     * Kept in linkRequests under discordId; expiresAtMs is an absolute epoch time set to now plus
     * LINK_TTL_MS.
     */
    public record LinkRequest(long discordId, String username, String globalName, String displayName, String minecraftUsername, long expiresAtMs) {}
    /**
     * Stored in linkCodes under the Discord id of the request it answers; code is six digits with
     * leading zeros.
     */
    public record LinkCode(String code, UUID uuid, String minecraftName, String discordName, long expiresAtMs) {}
    public record LinkResult(boolean success, String message, String minecraftName) {}
    /**
     * id is a random UUID string, and the request expires LINK_TTL_MS after creation; amountCents
     * is stored as given.
     */
    public record PaymentRequest(String id, UUID requesterUuid, String requesterName, UUID targetUuid, String targetName,
                                 long requesterDiscordId, long targetDiscordId, long amountCents, String note, long expiresAtMs) {}
    public record PurchaseResult(boolean success, String message) {}
    /**
     * cappedItems sums, over all sellable materials, the items held beyond that item's remaining
     * daily sell allowance.
     */
    public record SellAllResult(int totalItems, long totalRevenueCents, int cappedItems) {}
    public record BalanceEntry(String name, long balanceCents) {}
    public record TransactionEntry(long timestampMs, long amountCents, String note, String actor) {}
    /**
     * dateKey is the ISO date string used as day_key, so keys sort by date as plain text.
     */
    public record PriceHistoryEntry(String dateKey, double multiplier, String note) {}

    // Tells the shop GUIs apart: category null is the menu.
    static final class ShopHolder implements InventoryHolder {
        final String category;
        final int page, pages;
        /**
         * Click lookups: categories maps menu slots to category keys, and items maps category-page
         * slots to their ShopItem.
         */
        final Map<Integer, String> categories = new HashMap<>();
        final Map<Integer, ShopItem> items = new HashMap<>();
        /**
         * Created with this holder as its owner, so a click listener can get the holder back from
         * the inventory and tell the screens apart.
         */
        private final Inventory inventory;

        ShopHolder(String category, int page, int pages, int size, String title) {
            this.category = category;
            this.page = page;
            this.pages = pages;
            // Bukkit needs a size that is a multiple of nine, up to 54; the two GUI builders below
            // compute it.
            this.inventory = Bukkit.createInventory(this, size, TextUtil.component(title));
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Records compare by value, so the announced set still matches a sale after a catalog rebuild
     * as long as its config is unchanged. Discount is clamped to 0..100, and both lists are
     * lower-cased in buildCatalog.
     */
    private record Sale(String name, LocalDateTime start, LocalDateTime end, int discount, List<String> categories, List<String> items) {
        /**
         * Half-open interval in server local time: live from start inclusive until end exclusive.
         */
        boolean active() {
            LocalDateTime now = LocalDateTime.now();
            return !now.isBefore(start) && now.isBefore(end);
        }

        boolean covers(ShopItem item) {
            // && binds tighter than ||, so a sale with both lists empty covers every item.
            // Otherwise the item's category or its lower-cased key must be listed.
            return categories.isEmpty() && items.isEmpty() || categories.contains(item.category()) || items.contains(item.key().toLowerCase(Locale.ROOT));
        }

        String scope() {
            // Shows "everything" for a store-wide sale, else category and item names in readable
            // form, joined with commas.
            return categories.isEmpty() && items.isEmpty() ? "everything"
                    : Stream.concat(categories.stream(), items.stream()).map(ShopItem::prettyKey).collect(Collectors.joining(", "));
        }
    }

    /**
     * Immutable snapshot, replaced as a whole by buildCatalog; byKey holds lower-cased keys, and
     * labels and icons are keyed by category.
     */
    private record Catalog(List<ShopItem> items, Map<String, ShopItem> byKey, List<String> categories,
                           Map<String, String> labels, Map<String, Material> icons, List<Sale> sales) {}

    /**
     * Reads one result row; a thrown SQLException is caught and logged by query().
     */
    private interface Row<T> {
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * Ten minutes (600,000 ms), shared by link requests, link codes and payment requests.
     */
    private static final long LINK_TTL_MS = 10 * 60_000L;
    /**
     * Five rows of nine in a 54-slot chest, leaving the bottom row for navigation buttons.
     */
    private static final int PAGE_SIZE = 45;
    /**
     * Sale start and end must match this pattern; a parse failure skips the sale.
     */
    private static final DateTimeFormatter SALE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final String DP = "shop.dynamic-pricing.";
    /**
     * ORDER BY 2 sorts by summed quantity, so the single row returned is today's most-sold item.
     */
    private static final String TOP_ITEM_SQL = "SELECT item_key,SUM(quantity) FROM shop_transactions WHERE side='SELL' AND day_key=? GROUP BY item_key ORDER BY 2 DESC LIMIT 1";
    /**
     * IF NOT EXISTS lets load() run these on every start. shop_stock keeps one row per item per
     * stock window, and shop_price_history one row per item per day.
     */
    private static final List<String> SCHEMA = List.of(
            "CREATE TABLE IF NOT EXISTS economy_accounts(uuid TEXT PRIMARY KEY, name TEXT, balance_cents INTEGER NOT NULL DEFAULT 0, discord_name TEXT)",
            "CREATE TABLE IF NOT EXISTS economy_ledger(id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, amount_cents INTEGER NOT NULL, actor TEXT, note TEXT, time_ms INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS shop_transactions(id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, side TEXT NOT NULL, item_key TEXT NOT NULL, quantity INTEGER NOT NULL, total_cents INTEGER NOT NULL, day_key TEXT NOT NULL, time_ms INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS shop_stock(item_key TEXT NOT NULL, window_key TEXT NOT NULL, used INTEGER NOT NULL DEFAULT 0, bonus INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(item_key,window_key))",
            "CREATE TABLE IF NOT EXISTS shop_price_history(item_key TEXT NOT NULL, day_key TEXT NOT NULL, multiplier REAL NOT NULL, note TEXT, PRIMARY KEY(item_key,day_key))",
            "CREATE TABLE IF NOT EXISTS shop_pending(id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, material TEXT NOT NULL, amount INTEGER NOT NULL)");

    private final MegaEssentialsLite plugin;
    private final Database db;
    private final DataStore dataStore;

    /**
     * The balances that all reads use; it is filled from economy_accounts in load() and changed
     * only through ensureAccount and change().
     */
    private final Map<UUID, Long> balances = new ConcurrentHashMap<>();
    /**
     * Display names for leaderboards and lookups; an account stored without a name gets the first
     * eight characters of its UUID.
     */
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Map<UUID, String> discordNames = new ConcurrentHashMap<>();
    // item key -> {used, bonus} in stockWindow; item key -> {bought, sold} items on tradeDay
    private final Map<String, int[]> stock = new ConcurrentHashMap<>();
    /**
     * roll() clears and refills both maps; their arrays are updated in place, so writers hold this
     * object's lock.
     */
    private final Map<String, long[]> traded = new ConcurrentHashMap<>();
    /**
     * Keyed by Discord id, so a new request from the same Discord account replaces the older one.
     */
    private final Map<Long, LinkRequest> linkRequests = new ConcurrentHashMap<>();
    private final Map<Long, LinkCode> linkCodes = new ConcurrentHashMap<>();
    /**
     * Keyed by the request's random id string.
     */
    private final Map<String, PaymentRequest> paymentRequests = new ConcurrentHashMap<>();
    /**
     * Volatile so threads reading the shop see a newly built snapshot; it is empty until load()
     * builds the catalog.
     */
    private volatile Catalog catalog = new Catalog(List.of(), Map.of(), List.of(), Map.of(), Map.of(), List.of());
    /**
     * Empty so the first roll() loads counters and the first tick writes the day's price rows.
     */
    private String stockWindow = "", tradeDay = "", historyDay = "";
    /**
     * Sales whose start has been broadcast; each tick replaces the whole set.
     */
    private Set<Sale> announced = new HashSet<>();

    /**
     * Only stores its collaborators; tables and caches exist only after load().
     */
    public EconomyService(MegaEssentialsLite plugin, Database database, DataStore dataStore) {
        this.plugin = plugin;
        this.db = database;
        this.dataStore = dataStore;
    }

    /* ================= LIFECYCLE ================= */

    public void load() {
        // Tables come first, because the account query below and the later shop queries read them.
        for (String sql : SCHEMA) update(sql);
        // The returned list is ignored; the row reader fills the three caches as a side effect.
        query("SELECT uuid,name,balance_cents,discord_name FROM economy_accounts", rs -> {
            UUID uuid = UUID.fromString(rs.getString(1));
            balances.put(uuid, rs.getLong(3));
            // Column 2 is the name; a null falls back to a short UUID prefix so every account has
            // a label.
            names.put(uuid, rs.getString(2) == null ? uuid.toString().substring(0, 8) : rs.getString(2));
            if (rs.getString(4) != null) discordNames.put(uuid, rs.getString(4));
            return uuid;
        });
        // Built after the accounts are loaded; catalog reads never touch balances.
        buildCatalog();
        // Sales already running at start-up were announced before.
        announced = activeSales().stream().collect(Collectors.toSet());
    }

    /**
     * Rereads shop.yml and swaps in a new catalog; balances and stock counters stay. A newly
     * active sale is not in announced, so the next tick broadcasts it.
     */
    public void reload() {
        plugin.reloadShopConfig();
        buildCatalog();
    }

    // Every minute on the main thread: sale start/end broadcasts, the daily price-history rows, expired requests.
    public void tickSaleAnnouncements() {
        // Copied into a HashSet so the contains checks below are fast and use record equality.
        Set<Sale> active = new HashSet<>(activeSales());
        for (Sale sale : active) {
            // Live now but not in the previous set: newly started, newly configured, or its config
            // changed.
            if (!announced.contains(sale)) Messages.broadcast("&6&lSHOP SALE &e" + sale.name() + " &7is live: &a" + sale.discount() + "% off " + sale.scope() + "&7!");
        }
        // In the previous set but no longer active: it ended, or it was removed or changed in the
        // config.
        for (Sale sale : announced) {
            if (!active.contains(sale)) Messages.broadcast("&7The &e" + sale.name() + " &7shop sale has ended.");
        }
        announced = active;
        // True once per calendar day, and on the first tick after start-up because historyDay
        // starts empty.
        if (!LocalDate.now().toString().equals(historyDay)) {
            historyDay = LocalDate.now().toString();
            // The list is read now, so the queued write works on the snapshot current at this tick
            // even if the catalog is rebuilt later.
            List<ShopItem> items = catalog.items();
            // Handed to the database's write queue; savePrice computes each multiplier when the
            // task runs.
            db.submitWrite(() -> items.forEach(this::savePrice));
        }
        // Uses strict <, so an entry whose expiry equals now survives until the next tick.
        long now = System.currentTimeMillis();
        linkRequests.values().removeIf(r -> r.expiresAtMs() < now);
        linkCodes.values().removeIf(c -> c.expiresAtMs() < now);
        paymentRequests.values().removeIf(r -> r.expiresAtMs() < now);
    }

    /**
     * Reads the shop config into a fresh Catalog; bad items and sales are logged and skipped, and
     * the result is published in one assignment at the end.
     */
    private void buildCatalog() {
        FileConfiguration cfg = plugin.getShopConfig();
        List<ShopItem> items = new ArrayList<>();
        Map<String, ShopItem> byKey = new HashMap<>();
        ConfigurationSection section = cfg.getConfigurationSection("items");
        // A missing section yields an empty set, giving an empty shop instead of an exception.
        for (String key : section == null ? Set.<String>of() : section.getKeys(false)) {
            String p = "items." + key + ".";
            // The material defaults to the item key; false means only modern material names match.
            Material material = Material.matchMaterial(cfg.getString(p + "material", key), false);
            if (material == null) {
                plugin.getLogger().warning("Shop item '" + key + "' has an unknown material; skipped.");
                continue;
            }
            boolean enabled = cfg.getBoolean(p + "enabled", true);
            // Bad input parses to -1 and is clamped to 0, which makes buyEnabled false. Example:
            // buy "abc" -> -1 -> 0 -> not for sale. The same holds for sell.
            long buy = Math.max(0, parseAmountToCents(cfg.getString(p + "buy", "0")));
            long sell = Math.max(0, parseAmountToCents(cfg.getString(p + "sell", "0")));
            // Category defaults to misc and is lower-cased. The stack amount is at least 1. Stock
            // 0 means unlimited, and daily-sell-limit 0 means no limit.
            ShopItem item = new ShopItem(key, cfg.getString(p + "category", "misc").toLowerCase(Locale.ROOT), material,
                    Math.max(1, cfg.getInt(p + "amount", 1)), buy, sell, enabled && buy > 0, enabled && sell > 0,
                    Math.max(0, cfg.getInt(p + "stock", 0)), Math.max(0, cfg.getInt(p + "daily-sell-limit", 0)));
            items.add(item);
            byKey.put(key.toLowerCase(Locale.ROOT), item);
        }
        // LinkedHashSet keeps first-seen order with no duplicates: configured categories in config
        // order, then categories used only by items.
        Set<String> categories = new LinkedHashSet<>();
        ConfigurationSection catSection = cfg.getConfigurationSection("categories");
        if (catSection != null) catSection.getKeys(false).forEach(c -> categories.add(c.toLowerCase(Locale.ROOT)));
        items.forEach(i -> categories.add(i.category()));
        Map<String, String> labels = new HashMap<>();
        Map<String, Material> icons = new HashMap<>();
        for (String c : categories) {
            labels.put(c, cfg.getString("categories." + c + ".name", ShopItem.prettyKey(c)));
            Material icon = Material.matchMaterial(cfg.getString("categories." + c + ".icon", ""), false);
            // Icon order: the configured icon, else the first item of that category, else BARRIER
            // for an empty category.
            icons.put(c, icon != null ? icon : items.stream().filter(i -> i.category().equals(c)).map(ShopItem::material).findFirst().orElse(Material.BARRIER));
        }
        List<Sale> sales = new ArrayList<>();
        ConfigurationSection saleSection = cfg.getConfigurationSection("shop.sales");
        for (String id : saleSection == null ? Set.<String>of() : saleSection.getKeys(false)) {
            String p = "shop.sales." + id + ".";
            try {
                sales.add(new Sale(cfg.getString(p + "name", ShopItem.prettyKey(id)),
                        LocalDateTime.parse(cfg.getString(p + "start", ""), SALE_TIME), LocalDateTime.parse(cfg.getString(p + "end", ""), SALE_TIME),
                        Math.max(0, Math.min(100, cfg.getInt(p + "buy-discount-percent", 0))),
                        cfg.getStringList(p + "categories").stream().map(s -> s.toLowerCase(Locale.ROOT)).toList(),
                        cfg.getStringList(p + "items").stream().map(s -> s.toLowerCase(Locale.ROOT)).toList()));
            } catch (Exception e) {
                plugin.getLogger().warning("Shop sale '" + id + "' has a bad start or end (yyyy-MM-dd HH:mm); skipped.");
            }
        }
        // Lists are copied to immutable ones before the single volatile write that publishes the
        // snapshot.
        catalog = new Catalog(List.copyOf(items), byKey, List.copyOf(categories), labels, icons, List.copyOf(sales));
    }

    /* ================= ACCOUNTS ================= */

    public void ensureAccount(UUID uuid, String name) {
        // Fast path without the lock: a null UUID, or a known account whose name is unchanged or
        // not given. && binds tighter than ||.
        if (uuid == null || balances.containsKey(uuid) && (name == null || name.equals(names.get(uuid)))) return;
        synchronized (this) {
            long start = startingBalanceCents();
            // putIfAbsent leaves an existing balance untouched; created is true only the first
            // time this UUID is seen.
            boolean created = balances.putIfAbsent(uuid, start) == null;
            // The given name, else the cached name, else the plugin's lookup, which getOrDefault
            // evaluates every time.
            names.put(uuid, name != null ? name : names.getOrDefault(uuid, plugin.nameOf(uuid)));
            // Saved even when only the name changed, so a rename reaches the database.
            saveAccount(uuid);
            // Only a new account with a positive starting balance gets a ledger row.
            if (created && start > 0) ledger(uuid, start, "Server", "Starting balance");
        }
    }

    /**
     * Unknown accounts read as 0 without being created.
     */
    public long getBalanceCents(UUID uuid) {
        return uuid == null ? 0L : balances.getOrDefault(uuid, 0L);
    }

    public String getFormattedBalance(UUID uuid) {
        return formatCents(getBalanceCents(uuid));
    }

    /**
     * A bad config value parses to -1 and is clamped to 0.
     */
    public long startingBalanceCents() {
        return Math.max(0, parseAmountToCents(plugin.getConfig().getString("economy.starting-balance", "100.00")));
    }

    /**
     * Fails without change on a null or same UUID, a non-positive amount, or too small a sender
     * balance. Example: balance 1000, amount 1500 -> false. Both ledger rows carry the same text,
     * one negative and one positive.
     */
    public synchronized boolean transfer(UUID fromUuid, String fromName, UUID toUuid, String toName, long amountCents, String actor, String note) {
        if (fromUuid == null || toUuid == null || fromUuid.equals(toUuid) || amountCents <= 0 || getBalanceCents(fromUuid) < amountCents) return false;
        // A blank note falls back to the actor.
        String text = note == null || note.isBlank() ? actor : note;
        change(fromUuid, fromName, -amountCents, actor, text);
        change(toUuid, toName, amountCents, actor, text);
        return true;
    }

    // False (and no change) when the balance would drop below zero.
    public synchronized boolean addBalance(UUID uuid, String name, long deltaCents, String actor, String note) {
        // Created first, so a new account's starting balance counts in the check. Example: start
        // 10000, delta -5000 -> allowed, balance 5000.
        ensureAccount(uuid, name);
        if (getBalanceCents(uuid) + deltaCents < 0) return false;
        change(uuid, name, deltaCents, actor, note);
        return true;
    }

    /**
     * Negative targets are clamped to 0, and the change goes in as a delta. Example: balance 2500,
     * set 1000 -> ledger row -1500.
     */
    public synchronized void setBalance(UUID uuid, String name, long cents, String actor, String note) {
        ensureAccount(uuid, name);
        change(uuid, name, Math.max(0, cents) - getBalanceCents(uuid), actor, note);
    }

    // Online player, then known account names, then the server's cached players; null when unknown.
    public OfflinePlayer findOfflinePlayerByName(String name) {
        if (name == null || name.isBlank()) return null;
        Player online = Bukkit.getPlayerExact(name.trim());
        if (online != null) return online;
        // Case-insensitive match; when names repeat, the first hit in map iteration order wins.
        for (Map.Entry<UUID, String> e : names.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name.trim())) return Bukkit.getOfflinePlayer(e.getKey());
        }
        return Bukkit.getOfflinePlayerIfCached(name.trim());
    }

    /**
     * Pages start at 1; page 0 or a page past the end returns an empty list. Example: page 2, size
     * 10 -> entries 10..19.
     */
    public List<BalanceEntry> getTopBalances(int page, int pageSize) {
        List<BalanceEntry> all = sortedBalances();
        int from = (page - 1) * pageSize;
        return from < 0 || from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + pageSize));
    }

    /**
     * Ceiling division with a minimum of 1. Example: 21 accounts, size 10 -> 3; no accounts -> 1.
     */
    public int getBalancePageCount(int pageSize) {
        return Math.max(1, (balances.size() + pageSize - 1) / pageSize);
    }

    /**
     * Newest first by id; the offset is clamped at 0, and the UUID is passed as text to match the
     * stored column.
     */
    public List<TransactionEntry> getTransactionHistory(UUID uuid, int page, int pageSize) {
        return query("SELECT time_ms,amount_cents,note,actor FROM economy_ledger WHERE uuid=? ORDER BY id DESC LIMIT ? OFFSET ?",
                rs -> new TransactionEntry(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4)),
                String.valueOf(uuid), pageSize, Math.max(0, (page - 1) * pageSize));
    }

    /**
     * Same ceiling as the balance pages; a failed count reads as 0, which gives 1 page.
     */
    public int getTransactionPageCount(UUID uuid, int pageSize) {
        return (int) Math.max(1, (queryLong("SELECT COUNT(*) FROM economy_ledger WHERE uuid=?", String.valueOf(uuid)) + pageSize - 1) / pageSize);
    }

    public long getTotalCirculation() {
        return balances.values().stream().mapToLong(Long::longValue).sum();
    }

    /**
     * "None" when no account exists.
     */
    public String getRichestPlayerName() {
        List<BalanceEntry> all = sortedBalances();
        return all.isEmpty() ? "None" : all.get(0).name();
    }

    public long getRichestPlayerBalance() {
        List<BalanceEntry> all = sortedBalances();
        return all.isEmpty() ? 0L : all.get(0).balanceCents();
    }

    /**
     * Sorted by balance, highest first; ties keep map iteration order, and accounts without a name
     * show "?".
     */
    private List<BalanceEntry> sortedBalances() {
        return balances.entrySet().stream().map(e -> new BalanceEntry(names.getOrDefault(e.getKey(), "?"), e.getValue()))
                .sorted(Comparator.comparingLong(BalanceEntry::balanceCents).reversed()).toList();
    }

    // Caller holds the lock.
    private void change(UUID uuid, String name, long delta, String actor, String note) {
        // Creates a missing account first, possibly crediting the starting balance. The delta
        // itself is not checked here, so callers check it. Then the cache, the account row and the
        // ledger row are updated, in that order.
        ensureAccount(uuid, name);
        balances.merge(uuid, delta, Long::sum);
        saveAccount(uuid);
        ledger(uuid, delta, actor, note);
    }

    /**
     * Upsert of all four cached fields, so any cache change (name, Discord name) must happen
     * before this call to be stored.
     */
    private void saveAccount(UUID uuid) {
        update("INSERT INTO economy_accounts(uuid,name,balance_cents,discord_name) VALUES(?,?,?,?) "
                + "ON CONFLICT(uuid) DO UPDATE SET name=excluded.name,balance_cents=excluded.balance_cents,discord_name=excluded.discord_name",
                uuid.toString(), names.get(uuid), balances.get(uuid), discordNames.get(uuid));
    }

    /**
     * One row per balance change, with a signed amount and the current time in epoch milliseconds.
     */
    private void ledger(UUID uuid, long delta, String actor, String note) {
        update("INSERT INTO economy_ledger(uuid,amount_cents,actor,note,time_ms) VALUES(?,?,?,?,?)",
                uuid.toString(), delta, actor, note, System.currentTimeMillis());
    }

    /* ================= FORMATTING ================= */

    // "25" -> 2500, "25.50" -> 2550; negative for bad input (0 is valid).
    public static long parseAmountToCents(String input) {
        // -1 marks invalid input; 0 is a valid amount.
        if (input == null) return -1L;
        try {
            // Commas and a literal dollar sign are removed before parsing. Example: "$1,234.5" ->
            // 1234.5 -> 123450.
            BigDecimal value = new BigDecimal(input.trim().replace(",", "").replace("$", ""));
            // Negative values and more than two real decimal places are rejected; trailing zeros
            // are ignored. Example: "1.500" -> 150, "1.005" -> -1.
            if (value.signum() < 0 || value.stripTrailingZeros().scale() > 2) return -1L;
            // longValueExact throws ArithmeticException on overflow, which the catch turns into
            // -1.
            return value.movePointRight(2).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * The sign goes before the symbol. Example: -1234 -> "-$12.34".
     */
    public String formatCents(long cents) {
        return (cents < 0 ? "-" : "") + plugin.getConfig().getString("economy.currency.symbol", "$") + formatNumberCents(Math.abs(cents));
    }

    /**
     * US grouping and two-digit cents. Example: 123456789 -> "1,234,567.89".
     */
    public String formatNumberCents(long cents) {
        return (cents < 0 ? "-" : "") + String.format(Locale.US, "%,d.%02d", Math.abs(cents) / 100, Math.abs(cents) % 100);
    }

    /**
     * No grouping, so the text parses back through parseAmountToCents. Example: 123456 ->
     * "1234.56".
     */
    public String formatPlain(long cents) {
        return (cents < 0 ? "-" : "") + String.format(Locale.US, "%d.%02d", Math.abs(cents) / 100, Math.abs(cents) % 100);
    }

    public String formatCompactCents(long cents) {
        return (cents < 0 ? "-" : "") + plugin.getConfig().getString("economy.currency.symbol", "$") + formatCompactPlain(Math.abs(cents));
    }

    /**
     * Below 100,000 cents (1000.00) the exact amount is shown, else the dollar value compacted.
     * Example: 250000 -> 2500.0 -> "2.5K".
     */
    public String formatCompactPlain(long cents) {
        return Math.abs(cents) < 100_000 ? formatPlain(cents) : compact(cents / 100.0);
    }

    public String formatWhole(long value) {
        return String.format(Locale.US, "%,d", value);
    }

    public String formatCompactNumber(long value) {
        return compact(value);
    }

    /**
     * Divides by 1000 until the value shows below 1000 with one decimal, capped at T. Example:
     * 1234567 -> 1234.567 -> 1.234567 -> "1.2M".
     */
    private static String compact(double value) {
        String[] units = {"", "K", "M", "B", "T"};
        int i = 0;
        while (Math.abs(value) >= 999.95 && i < units.length - 1) { // 999.95K shows as 1M, not 1000K
            value /= 1000;
            i++;
        }
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(value) + units[i];
    }

    /* ================= DISCORD LINKING AND REQUESTS ================= */

    public void createLinkRequest(long discordId, String discordUsername, String globalName, String displayName, String minecraftUsername) {
        // Replaces any earlier request from this Discord id; the Minecraft name is trimmed, and
        // null becomes "".
        linkRequests.put(discordId, new LinkRequest(discordId, discordUsername, globalName, displayName,
                minecraftUsername == null ? "" : minecraftUsername.trim(), System.currentTimeMillis() + LINK_TTL_MS));
    }

    public LinkRequest findLinkRequestByIdentity(String identity) {
        if (identity == null) return null;
        // A leading @ is dropped, then the name is matched case-insensitively against the
        // username, global name or display name.
        String id = identity.trim().startsWith("@") ? identity.trim().substring(1) : identity.trim();
        for (LinkRequest r : linkRequests.values()) {
            if (r.expiresAtMs() >= System.currentTimeMillis()
                    && (id.equalsIgnoreCase(r.username()) || id.equalsIgnoreCase(r.globalName()) || id.equalsIgnoreCase(r.displayName()))) return r;
        }
        return null;
    }

    /**
     * Returns null when either argument is null.
     */
    public LinkCode generateLinkCode(Player player, LinkRequest request) {
        if (player == null || request == null) return null;
        // nextInt(1_000_000) gives 0..999999, padded to six digits. Example: 42 -> "000042". The
        // Discord name stored is the request's username.
        LinkCode code = new LinkCode(String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000)), player.getUniqueId(),
                player.getName(), request.username(), System.currentTimeMillis() + LINK_TTL_MS);
        linkCodes.put(request.discordId(), code);
        return code;
    }

    public LinkResult verifyLinkCode(long discordId, String code) {
        LinkCode pending = linkCodes.get(discordId);
        if (pending == null) return new LinkResult(false, "No link code is pending. Run /link in Minecraft first.", null);
        // An expired code is removed here as well as by the tick.
        if (pending.expiresAtMs() < System.currentTimeMillis()) {
            linkCodes.remove(discordId);
            return new LinkResult(false, "That code has expired. Run /link in Minecraft again.", null);
        }
        // The input is trimmed, and null compares as "". A wrong code stays pending, so retries
        // are allowed until expiry.
        if (!pending.code().equals(code == null ? "" : code.trim())) return new LinkResult(false, "That code is not correct.", null);
        linkCodes.remove(discordId);
        linkRequests.remove(discordId);
        // One Discord account links to one player: a link held by another UUID is removed first.
        UUID other = dataStore.getUuidByDiscordId(discordId);
        if (other != null && !other.equals(pending.uuid())) dataStore.removeDiscordLink(other);
        dataStore.setDiscordLink(pending.uuid(), discordId);
        // Locked because saveAccount reads the shared caches; the Discord name is cached before
        // the save so it is stored.
        synchronized (this) {
            discordNames.put(pending.uuid(), pending.discordName() == null ? "" : pending.discordName());
            ensureAccount(pending.uuid(), pending.minecraftName());
            // Saved explicitly, because ensureAccount returns early when the account exists with
            // the same name.
            saveAccount(pending.uuid());
        }
        return new LinkResult(true, "Linked to " + pending.minecraftName() + ".", pending.minecraftName());
    }

    public boolean isLinked(UUID uuid) {
        return dataStore.isDiscordLinked(uuid);
    }

    public long getDiscordId(UUID uuid) {
        return dataStore.getDiscordId(uuid);
    }

    /**
     * "" when the UUID is null or no Discord name is cached.
     */
    public String getDiscordName(UUID uuid) {
        return uuid == null ? "" : discordNames.getOrDefault(uuid, "");
    }

    /**
     * No amount or balance check happens here; the request only records who asks whom, and expires
     * after LINK_TTL_MS.
     */
    public PaymentRequest createPaymentRequest(UUID requesterUuid, String requesterName, UUID targetUuid, String targetName,
                                               long requesterDiscordId, long targetDiscordId, long amountCents, String note) {
        PaymentRequest request = new PaymentRequest(UUID.randomUUID().toString(), requesterUuid, requesterName, targetUuid, targetName,
                requesterDiscordId, targetDiscordId, amountCents, note == null ? "" : note, System.currentTimeMillis() + LINK_TTL_MS);
        paymentRequests.put(request.id(), request);
        return request;
    }

    /**
     * Returns null for a null or unknown id, or an expired request; the tick removes expired ones.
     */
    public PaymentRequest getPaymentRequest(String id) {
        PaymentRequest request = id == null ? null : paymentRequests.get(id);
        return request == null || request.expiresAtMs() < System.currentTimeMillis() ? null : request;
    }

    public void removePaymentRequest(String id) {
        if (id != null) paymentRequests.remove(id);
    }

    /* ================= CATALOGUE ================= */

    public boolean isShopEnabled() {
        // Both the economy toggle and the shop toggle must be on; each defaults to true.
        return plugin.getConfig().getBoolean("economy.enabled", true) && plugin.getShopConfig().getBoolean("shop.enabled", true);
    }

    public List<ShopItem> shopItems() {
        return catalog.items();
    }

    public List<String> shopCategories() {
        return catalog.categories();
    }

    // Exact key (spaces and '-' as '_', any case), else the item's material name.
    public ShopItem findShopItem(String query) {
        if (query == null) return null;
        // Example: "Oak-Log " -> "oak_log", then looked up among the lower-cased keys.
        String key = normalize(query);
        ShopItem item = catalog.byKey().get(key);
        if (item != null) return item;
        // Falls back to the first item in catalog order whose material name matches.
        return catalog.items().stream().filter(i -> i.material().name().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    // Items whose key, material or category holds every word of the query; exact and prefix matches first.
    public List<ShopItem> searchShopItems(String query, int limit) {
        // normalize turns spaces into underscores, so splitting on "_" yields the words. Example:
        // "oak log" -> ["oak","log"], and each must be a substring of key, material and category.
        // An empty query matches every item.
        String q = normalize(query == null ? "" : query);
        List<ShopItem> found = new ArrayList<>();
        for (ShopItem item : catalog.items()) {
            String text = item.key().toLowerCase(Locale.ROOT) + " " + item.material().name().toLowerCase(Locale.ROOT) + " " + item.category();
            if (Arrays.stream(q.split("_")).allMatch(text::contains)) found.add(item);
        }
        // The sort is stable: exact key first, then key prefix, then the rest, each in catalog
        // order.
        found.sort(Comparator.comparingInt(i -> i.key().equalsIgnoreCase(q) ? 0 : i.key().toLowerCase(Locale.ROOT).startsWith(q) ? 1 : 2));
        // A negative limit is treated as 0 and returns an empty list.
        return found.subList(0, Math.min(Math.max(0, limit), found.size()));
    }

    public String resolveShopCategory(String input) {
        String n = normalize(input == null ? "" : input);
        for (String c : catalog.categories()) {
            // Matches the raw key, or the display label once it has passed through TextUtil
            // colouring, stripping and normalize; "" when nothing matches.
            if (c.equals(n) || normalize(TextUtil.strip(TextUtil.color(categoryDisplayLabel(c)))).equals(n)) return c;
        }
        return "";
    }

    /**
     * Exact match on the lower-cased key, in catalog order.
     */
    public List<ShopItem> itemsForCategory(String categoryKey) {
        return catalog.items().stream().filter(i -> i.category().equals(categoryKey)).toList();
    }

    public String categoryDisplayLabel(String categoryKey) {
        return catalog.labels().getOrDefault(categoryKey, ShopItem.prettyKey(categoryKey));
    }

    public int maxShopPageSize() {
        return PAGE_SIZE;
    }

    /**
     * 1-based page of the item within its category. Example: index 50, page size 45 -> 2. An item
     * not found gives index -1, clamped to page 1.
     */
    public int categoryPageForItem(ShopItem item, int pageSize) {
        return Math.max(0, itemsForCategory(item.category()).indexOf(item)) / Math.max(1, pageSize) + 1;
    }

    /**
     * Callers guard against null.
     */
    private static String normalize(String s) {
        return s.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    /* ================= PRICES, STOCK, MARKET ================= */

    public long effectiveBuyPriceCents(ShopItem item) {
        // Example: base 1000, multiplier 1.1, 20% sale -> 1000 × 1.1 × 0.8 = 880 cents per bundle.
        return price(item.buyPriceCents(), multiplier(item) * (100 - saleDiscount(item)) / 100.0);
    }

    public long effectiveSellPriceCents(ShopItem item) {
        // Sales discount only buying; sell prices follow the multiplier alone.
        return price(item.sellPriceCents(), multiplier(item));
    }

    /**
     * Pricing moves only when the range is non-empty and at least one pressure is positive; the
     * defaults (0.90–1.18, 0.18/0.10) enable it.
     */
    public boolean dynamicPricingEnabled() {
        FileConfiguration cfg = plugin.getShopConfig();
        return cfg.getDouble(DP + "min-price-multiplier", 0.90D) < cfg.getDouble(DP + "max-price-multiplier", 1.18D)
                && (cfg.getDouble(DP + "buy-pressure", 0.18D) > 0 || cfg.getDouble(DP + "sell-pressure", 0.10D) > 0);
    }

    /**
     * Example: stock 64, bonus 16, used 30, weekly cycle -> "50/80 left this week".
     */
    public String stockSummary(ShopItem item) {
        return item.stock() <= 0 ? "Unlimited" : stockLeft(item) + "/" + stockCap(item) + " left this " + stockWindowNoun();
    }

    public String stockSummaryCompact(ShopItem item) {
        return item.stock() <= 0 ? "∞" : stockLeft(item) + "/" + stockCap(item);
    }

    /**
     * The percentage comes from the multiplier. Example: 1.054 -> 5 -> "▲ +5%"; 0.97 -> -3, whose
     * own minus sign is shown.
     */
    public String marketSummary(ShopItem item) {
        long pct = Math.round((multiplier(item) - 1.0) * 100);
        // Moves under 2% in either direction show as Stable.
        String trend = Math.abs(pct) < 2 ? "Stable" : pct > 0 ? "&a▲ +" + pct + "% (high demand)" : "&c▼ " + pct + "% (low demand)";
        int discount = saleDiscount(item);
        return discount > 0 ? trend + " &6(-" + discount + "% sale)" : trend;
    }

    public String nextStockResetSummary() {
        // Weekly windows start on Monday, so the next reset is the coming Monday's midnight, a
        // full week away when today is Monday; daily resets at the next midnight.
        LocalDate next = dailyStock() ? LocalDate.now().plusDays(1) : LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        return TextUtil.niceTimeLeft(Duration.between(LocalDateTime.now(), next.atStartOfDay()).toMillis());
    }

    public String stockWindowLabel() {
        return dailyStock() ? "Daily stock" : "Weekly stock";
    }

    public String stockWindowNoun() {
        return dailyStock() ? "day" : "week";
    }

    /**
     * Clears both used and bonus for the item in the current window.
     */
    public synchronized boolean resetTodayStock(String itemKey) {
        ShopItem item = findShopItem(itemKey);
        if (item == null) return false;
        // Rolled first, so the reset lands in the current window instead of being replaced by a
        // later reload.
        roll();
        stock.put(item.key(), new int[2]);
        saveStock(item.key());
        return true;
    }

    public synchronized boolean addTodayStock(String itemKey, int amount) {
        ShopItem item = findShopItem(itemKey);
        if (item == null) return false;
        roll();
        // Added to bonus, which raises the cap for this window; the amount is added as given, so a
        // negative value lowers it.
        stock.computeIfAbsent(item.key(), k -> new int[2])[1] += amount;
        saveStock(item.key());
        return true;
    }

    /**
     * Newest first; days limits the number of rows, not a calendar span.
     */
    public List<PriceHistoryEntry> getPriceHistory(String itemKey, int days) {
        return query("SELECT day_key,multiplier,note FROM shop_price_history WHERE item_key=? ORDER BY day_key DESC LIMIT ?",
                rs -> new PriceHistoryEntry(rs.getString(1), rs.getDouble(2), rs.getString(3)), itemKey, days);
    }

    /**
     * A base of 0 stays 0 (that side is disabled); any other price rounds to at least one cent.
     * Example: 3 × 0.1 = 0.3 -> 1.
     */
    private static long price(long base, double factor) {
        return base <= 0 ? 0L : Math.max(1L, Math.round(base * factor));
    }

    // Up with today's buys, down with today's sells (pressure per 64 items), clamped to [min, max].
    private double multiplier(ShopItem item) {
        // Example with the defaults: 128 bought and 64 sold -> 1 + (0.18×128 − 0.10×64)/64 = 1.26,
        // clamped to 1.18.
        if (!dynamicPricingEnabled()) return 1.0D;
        FileConfiguration cfg = plugin.getShopConfig();
        // Makes sure the counts below are today's and not a previous day's.
        roll();
        long[] t = traded.getOrDefault(item.key(), new long[2]);
        // Pressure is applied per 64 items, so one full stack bought adds the whole buy-pressure
        // value.
        double m = 1.0D + (cfg.getDouble(DP + "buy-pressure", 0.18D) * t[0] - cfg.getDouble(DP + "sell-pressure", 0.10D) * t[1]) / 64.0D;
        return Math.max(cfg.getDouble(DP + "min-price-multiplier", 0.90D), Math.min(cfg.getDouble(DP + "max-price-multiplier", 1.18D), m));
    }

    /**
     * Overlapping sales do not stack: the largest discount among covering live sales wins.
     * Example: 10% and 25% -> 25%.
     */
    private int saleDiscount(ShopItem item) {
        return activeSales().stream().filter(s -> s.covers(item)).mapToInt(Sale::discount).max().orElse(0);
    }

    /**
     * Any value other than "daily" means weekly.
     */
    private boolean dailyStock() {
        return "daily".equalsIgnoreCase(plugin.getShopConfig().getString("shop.stock.cycle", "weekly"));
    }

    /**
     * The configured base stock plus the admin bonus for the current window.
     */
    private int stockCap(ShopItem item) {
        roll();
        return item.stock() + stock.getOrDefault(item.key(), new int[2])[1];
    }

    /**
     * Unlimited items give Integer.MAX_VALUE, so a purchase never fails on stock; otherwise the
     * amount left is clamped at 0.
     */
    private int stockLeft(ShopItem item) {
        return item.stock() <= 0 ? Integer.MAX_VALUE : Math.max(0, stockCap(item) - stock.getOrDefault(item.key(), new int[2])[0]);
    }

    // Loads the counters of the current stock window and day when either has changed.
    private synchronized void roll() {
        LocalDate today = LocalDate.now();
        // The weekly window key is the date of that week's Monday, so every day of the week shares
        // one key.
        String window = (dailyStock() ? today : today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))).toString();
        if (!window.equals(stockWindow)) {
            stockWindow = window;
            // Cleared before loading, so items without a row for the new window start at zero.
            stock.clear();
            query("SELECT item_key,used,bonus FROM shop_stock WHERE window_key=?", rs -> stock.put(rs.getString(1), new int[]{rs.getInt(2), rs.getInt(3)}), window);
        }
        // The day rolls on its own, so weekly stock still has daily price counters.
        if (!today.toString().equals(tradeDay)) {
            tradeDay = today.toString();
            traded.clear();
            // Rebuilt from transaction rows, so a restart mid-day keeps today's multipliers.
            query("SELECT item_key,SUM(CASE WHEN side='BUY' THEN quantity ELSE 0 END),SUM(CASE WHEN side='SELL' THEN quantity ELSE 0 END) "
                    + "FROM shop_transactions WHERE day_key=? GROUP BY item_key", rs -> traded.put(rs.getString(1), new long[]{rs.getLong(2), rs.getLong(3)}), tradeDay);
        }
    }

    /**
     * Writes the item's counters for the current window; a missing entry is stored as zeros.
     */
    private void saveStock(String key) {
        int[] row = stock.getOrDefault(key, new int[2]);
        update("INSERT OR REPLACE INTO shop_stock(item_key,window_key,used,bonus) VALUES(?,?,?,?)", key, stockWindow, row[0], row[1]);
    }

    // Today's row: the current multiplier and the sales that run on some part of today.
    private void savePrice(ShopItem item) {
        // The note lists covering sales whose interval overlaps today's midnight-to-midnight span;
        // it is "" when none do.
        LocalDateTime dayStart = LocalDate.now().atStartOfDay();
        String note = catalog.sales().stream().filter(s -> s.covers(item) && s.start().isBefore(dayStart.plusDays(1)) && s.end().isAfter(dayStart))
                .map(Sale::name).collect(Collectors.joining(", "));
        // INSERT OR REPLACE keeps one row per item per day, so the last write of the day (each
        // trade rewrites it) remains.
        update("INSERT OR REPLACE INTO shop_price_history(item_key,day_key,multiplier,note) VALUES(?,?,?,?)", item.key(), dayStart.toLocalDate().toString(), multiplier(item), note);
    }

    /* ================= BUYING AND SELLING ================= */

    // deliver: hand the items over (now when online on the main thread, else on the next join or tick).
    public PurchaseResult buy(UUID uuid, String name, ShopItem item, int bundles, String actor, boolean deliver) {
        String pretty = ShopItem.prettyKey(item.key());
        // Checked before taking the lock; a disabled item never touches stock or balance.
        if (!item.buyEnabled()) return new PurchaseResult(false, pretty + " is not for sale.");
        long qty = (long) bundles * item.stackAmount(); // long: a huge bundle count must not wrap
        long total;
        // Stock check, price, balance check, debit and recording happen under one lock, so two
        // concurrent buyers cannot both take the last stock.
        synchronized (this) {
            int left = stockLeft(item);
            // Compared as long, so an oversized bundle count is refused instead of wrapping.
            if (qty > left) return new PurchaseResult(false, "Only " + left + " " + pretty + " left in this " + stockWindowNoun() + "'s stock.");
            // Price is per bundle. Example: 880 cents × 3 bundles -> 2640.
            total = effectiveBuyPriceCents(item) * bundles;
            ensureAccount(uuid, name);
            // The account is created first, so a new player's starting balance counts.
            if (getBalanceCents(uuid) < total) return new PurchaseResult(false, "You need " + formatCents(total) + " but have " + getFormattedBalance(uuid) + ".");
            change(uuid, name, -total, actor, "Shop buy " + qty + "x " + pretty);
            // Recording raises the item's stock use and buy count, which lifts the price for later
            // buyers.
            record(uuid, item, true, (int) qty, total);
        }
        // Runs after the lock is released; with deliver false nothing is handed over here. queued
        // is true only when a delivery went to shop_pending.
        boolean queued = deliver && !deliver(uuid, item.material(), (int) qty);
        receipt(uuid, true, item, (int) qty, total);
        return new PurchaseResult(true, "Bought " + qty + "x " + pretty + " for " + formatCents(total) + "." + (queued ? " Delivery is queued to Minecraft." : ""));
    }

    /**
     * Only plain stacks in the 36 main slots count. The allowance comes from today's stored sales,
     * and the price is taken before this sale is recorded.
     */
    public PurchaseResult sell(Player player, ShopItem item, int bundles, String actor) {
        String pretty = ShopItem.prettyKey(item.key());
        if (!item.sellEnabled()) return new PurchaseResult(false, "That item cannot be sold.");
        long qty = (long) bundles * item.stackAmount();
        // int compared with the long quantity, so a huge bundle count simply fails the check.
        int have = count(player, item.material());
        if (have < qty) return new PurchaseResult(false, "You need " + qty + "x " + pretty + " to sell (you have " + have + ").");
        int allowed = sellAllowance(player.getUniqueId(), item);
        if (qty > allowed) return new PurchaseResult(false, "Daily sell limit: you can sell " + allowed + " more " + pretty + " today.");
        long total = effectiveSellPriceCents(item) * bundles;
        completeSale(player, item, (int) qty, total, actor);
        return new PurchaseResult(true, "Sold " + qty + "x " + pretty + " for " + formatCents(total) + ".");
    }

    /**
     * Runs the same calculation without touching inventory, balance or records.
     */
    public SellAllResult processSellAllPreview(Player player) {
        return sellAll(player, false);
    }

    public SellAllResult processSellAll(Player player) {
        return sellAll(player, true);
    }

    // Whole bundles of every sellable plain stack, up to each item's daily limit.
    private SellAllResult sellAll(Player player, boolean apply) {
        // The preview and the real sale share this loop, so they report the same totals for the
        // same inventory and counters.
        int items = 0, capped = 0;
        long revenue = 0;
        Set<Material> seen = new HashSet<>();
        for (ShopItem item : catalog.items()) {
            // Only the first sellable catalog entry per material is used; later entries with the
            // same material are skipped.
            if (!item.sellEnabled() || !seen.add(item.material())) continue;
            int have = count(player, item.material());
            int allowed = sellAllowance(player.getUniqueId(), item);
            // Rounds down to whole bundles. Example: have 100, allowed 80, stack 16 -> 80 -> 5
            // bundles -> 80 items.
            int qty = Math.min(have, allowed) / item.stackAmount() * item.stackAmount();
            // In that example 20 items count as capped; leftovers below a full bundle do not.
            capped += Math.max(0, have - allowed);
            if (qty == 0) continue;
            long total = effectiveSellPriceCents(item) * (qty / item.stackAmount());
            if (apply) completeSale(player, item, qty, total, player.getName());
            items += qty;
            revenue += total;
        }
        return new SellAllResult(items, revenue, capped);
    }

    /**
     * Takes items from the first matching plain stacks in slots 0..35 (hotbar and main inventory),
     * then credits the player and records the sale under the lock.
     */
    private void completeSale(Player player, ShopItem item, int qty, long total, String actor) {
        int left = qty;
        for (int i = 0; i < 36 && left > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!plain(stack, item.material())) continue;
            int n = Math.min(left, stack.getAmount());
            left -= n;
            stack.setAmount(stack.getAmount() - n);
            // A fully used stack is cleared to null instead of being left at amount 0.
            player.getInventory().setItem(i, stack.getAmount() > 0 ? stack : null);
        }
        synchronized (this) {
            change(player.getUniqueId(), player.getName(), total, actor, "Shop sell " + qty + "x " + ShopItem.prettyKey(item.key()));
            record(player.getUniqueId(), item, false, qty, total);
        }
        receipt(player.getUniqueId(), false, item, qty, total);
    }

    /**
     * A limit of 0 means unlimited. Otherwise today's SELL rows for this player and item are
     * summed. Example: limit 256, sold 200 -> 56.
     */
    private int sellAllowance(UUID uuid, ShopItem item) {
        if (item.dailySellLimit() <= 0) return Integer.MAX_VALUE;
        long sold = queryLong("SELECT COALESCE(SUM(quantity),0) FROM shop_transactions WHERE uuid=? AND item_key=? AND side='SELL' AND day_key=?",
                uuid.toString(), item.key(), LocalDate.now().toString());
        return (int) Math.max(0, item.dailySellLimit() - sold);
    }

    // Caller holds the lock.
    private void record(UUID uuid, ShopItem item, boolean buy, int qty, long total) {
        // Rolled first, so the row gets today's key and the counters below belong to today.
        roll();
        update("INSERT INTO shop_transactions(uuid,side,item_key,quantity,total_cents,day_key,time_ms) VALUES(?,?,?,?,?,?,?)",
                uuid.toString(), buy ? "BUY" : "SELL", item.key(), qty, total, tradeDay, System.currentTimeMillis());
        // Index 0 counts buys and index 1 sells, the two terms of the multiplier.
        traded.computeIfAbsent(item.key(), k -> new long[2])[buy ? 0 : 1] += qty;
        // Only buys use up stock; selling does not restock.
        if (buy) {
            stock.computeIfAbsent(item.key(), k -> new int[2])[0] += qty;
            saveStock(item.key());
        }
        // Rewrites today's price-history row with the multiplier after this trade.
        savePrice(item);
    }

    /**
     * Unit price is total / qty in whole cents, with qty guarded against 0. Any failure is
     * swallowed so a receipt problem never affects a finished trade.
     */
    private void receipt(UUID uuid, boolean buy, ShopItem item, int qty, long total) {
        try {
            DiscordBridge bridge = plugin.getDiscordBridge();
            if (bridge != null) bridge.sendShopReceipt(uuid, buy, ShopItem.prettyKey(item.key()), qty, total / Math.max(1, qty), total, getBalanceCents(uuid));
        } catch (Throwable ignored) {}
    }

    // True when given at once; otherwise kept in shop_pending and handed over on the next tick (if online) or join.
    private boolean deliver(UUID uuid, Material material, int amount) {
        // Given at once only when the player is online and this is the main thread, where Bukkit
        // inventory calls belong.
        Player online = Bukkit.getPlayer(uuid);
        if (online != null && Bukkit.isPrimaryThread()) {
            give(online, new ItemStack(material, amount));
            return true;
        }
        // Queued in the database first, so items survive a logout or restart until the next join.
        update("INSERT INTO shop_pending(uuid,material,amount) VALUES(?,?,?)", uuid.toString(), material.name(), amount);
        try {
            // Tries the hand-over on the next main-thread tick; if scheduling fails, the row just
            // waits for the join.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) deliverPending(p);
            });
        } catch (Throwable ignored) {}
        return false;
    }

    // Hands over queued purchases (EconomyListener on join); main thread.
    void deliverPending(Player player) {
        String uuid = player.getUniqueId().toString();
        // Read in id order; each row carries its id for the delete and a stack built from the
        // stored material name.
        List<Object[]> rows = query("SELECT id,material,amount FROM shop_pending WHERE uuid=? ORDER BY id",
                rs -> new Object[]{rs.getLong(1), new ItemStack(Material.matchMaterial(rs.getString(2), false), rs.getInt(3))}, uuid);
        if (rows.isEmpty()) return;
        // Only the rows read: a Discord purchase may queue another meanwhile.
        update("DELETE FROM shop_pending WHERE uuid=? AND id<=?", uuid, rows.get(rows.size() - 1)[0]);
        // The rows were deleted before anything is given, so a repeated call cannot hand over the
        // same rows twice.
        rows.forEach(row -> give(player, (ItemStack) row[1]));
        player.sendMessage(TextUtil.color("&aYour shop purchases were delivered."));
    }

    // Into the inventory; what does not fit drops at the player's feet (also TradeManager's hand-back).
    static void give(Player player, ItemStack stack) {
        // addItem returns what did not fit, and each leftover stack is dropped at the player's
        // location.
        for (ItemStack left : player.getInventory().addItem(stack).values()) player.getWorld().dropItemNaturally(player.getLocation(), left);
    }

    /**
     * Stacks with item meta (names, enchantments and similar) are never counted or taken.
     */
    private static boolean plain(ItemStack stack, Material material) {
        return stack != null && stack.getType() == material && !stack.hasItemMeta();
    }

    /**
     * Counts only slots 0..35, the same slots completeSale takes from.
     */
    private static int count(Player player, Material material) {
        int n = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (plain(stack, material)) n += stack.getAmount();
        }
        return n;
    }

    /* ================= GUI ================= */

    public Inventory createShopInventory() {
        List<String> categories = shopCategories();
        // At most 45 categories fit; any beyond that are not shown.
        int shown = Math.min(categories.size(), PAGE_SIZE);
        // Rounds up to whole rows plus one bottom row. Example: 10 categories -> 18 + 9 = 27
        // slots; none -> 9.
        ShopHolder holder = new ShopHolder(null, 1, 1, (shown + 8) / 9 * 9 + 9, "&8Shop");
        for (int i = 0; i < shown; i++) {
            String c = categories.get(i);
            holder.categories.put(i, c);
            holder.inventory.setItem(i, ItemUtil.item(catalog.icons().getOrDefault(c, Material.BARRIER), categoryDisplayLabel(c),
                    List.of("&7Items: &f" + itemsForCategory(c).size(), "&eClick to browse")));
        }
        // size − 5 is the middle of the bottom row, e.g. slot 22 of 27.
        holder.inventory.setItem(holder.inventory.getSize() - 5, ItemUtil.closeButton());
        return holder.inventory;
    }

    // Items with prices, stock and market; bottom row: previous (45), back (48), close (49), next (53).
    public Inventory createCategoryInventory(String categoryKey, int page) {
        // An unknown category gives an empty list and a single empty page.
        List<ShopItem> items = itemsForCategory(categoryKey);
        int pages = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Out-of-range page requests are clamped. Example: 0 -> 1, 99 -> last page.
        int p = Math.max(1, Math.min(page, pages));
        ShopHolder holder = new ShopHolder(categoryKey, p, pages, 54, "&8Shop » " + categoryDisplayLabel(categoryKey) + " &7(" + p + "/" + pages + ")");
        // Slot i shows item (p−1)×45+i. Example: page 2, slot 0 -> item 45.
        for (int i = 0; i < PAGE_SIZE && (p - 1) * PAGE_SIZE + i < items.size(); i++) {
            ShopItem item = items.get((p - 1) * PAGE_SIZE + i);
            holder.items.put(i, item);
            holder.inventory.setItem(i, ItemUtil.item(item.material(), "&b" + ShopItem.prettyKey(item.key()) + " &7x" + item.stackAmount(), List.of(
                    "&7Buy: &a" + (item.buyEnabled() ? formatCents(effectiveBuyPriceCents(item)) : "Not for sale"),
                    "&7Sell: &e" + (item.sellEnabled() ? formatCents(effectiveSellPriceCents(item)) : "Cannot sell"),
                    "&7Stock: &f" + stockSummary(item), "&7Market: &f" + marketSummary(item),
                    "&8Left click: buy &8• Right click: sell")));
        }
        // The bottom row is filled with glass first, and the navigation buttons overwrite their
        // slots.
        for (int i = PAGE_SIZE; i < 54; i++) holder.inventory.setItem(i, ItemUtil.glass());
        if (p > 1) holder.inventory.setItem(45, ItemUtil.item(Material.ARROW, "&ePrevious page", List.of()));
        holder.inventory.setItem(48, ItemUtil.backButton());
        holder.inventory.setItem(49, ItemUtil.closeButton());
        if (p < pages) holder.inventory.setItem(53, ItemUtil.item(Material.ARROW, "&eNext page", List.of()));
        return holder.inventory;
    }

    /* ================= SALES ================= */

    public boolean hasActiveSales() {
        return !activeSales().isEmpty();
    }

    public String activeSaleNamesJoined() {
        return activeSales().stream().map(Sale::name).collect(Collectors.joining(", "));
    }

    /**
     * The first live sale in config order, or "" when none is live.
     */
    public String primaryActiveSaleName() {
        List<Sale> active = activeSales();
        return active.isEmpty() ? "" : active.get(0).name();
    }

    public int activeSaleCount() {
        return activeSales().size();
    }

    public List<String> activeSaleSummaryLines() {
        return activeSales().stream().map(s -> "&6" + s.name() + " &8• &a" + s.discount() + "% off &f" + s.scope()
                + " &8• &7ends in &f" + TextUtil.niceTimeLeft(Duration.between(LocalDateTime.now(), s.end()).toMillis())).toList();
    }

    /**
     * Checks the clock on each call, so sales start and end without a reload; every price
     * calculation passes through here.
     */
    private List<Sale> activeSales() {
        return catalog.sales().stream().filter(Sale::active).toList();
    }

    /* ================= ADMIN AND STATISTICS ================= */

    public boolean setShopEnabled(String itemKey, boolean enabled) {
        return setShopValue(itemKey, "enabled", enabled);
    }

    public boolean setShopPrice(String itemKey, boolean buy, long cents) {
        // Stored as a decimal number in the config. Example: 2550 -> 25.5, which parses back to
        // 2550. A price of 0 disables that side after the rebuild.
        return setShopValue(itemKey, buy ? "buy" : "sell", cents / 100.0D);
    }

    /**
     * Writes under the found item's real key (material names also resolve), saves shop.yml and
     * rebuilds the catalog so prices change at once.
     */
    private boolean setShopValue(String itemKey, String field, Object value) {
        ShopItem item = findShopItem(itemKey);
        if (item == null) return false;
        plugin.getShopConfig().set("items." + item.key() + "." + field, value);
        plugin.saveShopConfig();
        buildCatalog();
        return true;
    }

    // Players by sell revenue today.
    public List<String> getTopSellerLines(int limit) {
        // Ranks come from list position; names come from the account cache, with "?" for unknown
        // UUIDs.
        List<String> lines = new ArrayList<>();
        for (Object[] row : query("SELECT uuid,SUM(total_cents),SUM(quantity) FROM shop_transactions WHERE side='SELL' AND day_key=? GROUP BY uuid ORDER BY 2 DESC LIMIT ?",
                rs -> new Object[]{rs.getString(1), rs.getLong(2), rs.getLong(3)}, LocalDate.now().toString(), limit)) {
            String name = names.getOrDefault(UUID.fromString((String) row[0]), "?");
            lines.add("&7#" + (lines.size() + 1) + " &f" + name + " &8— &a" + formatCents((Long) row[1]) + " &7(" + row[2] + " items)");
        }
        if (lines.isEmpty()) lines.add("&7Nobody has sold anything today.");
        return lines;
    }

    /**
     * Counts transaction rows, not items sold.
     */
    public long getTotalSellCountToday() {
        return queryLong("SELECT COUNT(*) FROM shop_transactions WHERE side='SELL' AND day_key=?", LocalDate.now().toString());
    }

    public long getTotalRevenueToday() {
        return queryLong("SELECT COALESCE(SUM(total_cents),0) FROM shop_transactions WHERE side='SELL' AND day_key=?", LocalDate.now().toString());
    }

    public String getTopSoldItemTodayName() {
        // Both getters run the query on their own, so trades made between the two calls can make
        // them disagree.
        List<String> top = query(TOP_ITEM_SQL, rs -> rs.getString(1), LocalDate.now().toString());
        return top.isEmpty() ? "" : top.get(0);
    }

    public long getTopSoldItemTodayQty() {
        List<Long> top = query(TOP_ITEM_SQL, rs -> rs.getLong(2), LocalDate.now().toString());
        return top.isEmpty() ? 0L : top.get(0);
    }

    /* ================= SQL ================= */

    private void update(String sql, Object... args) {
        // Parameters bind by position from 1. Errors are logged and swallowed, so the in-memory
        // change stays even if the write fails.
        try (PreparedStatement ps = db.connection().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().warning("Economy write failed: " + e.getMessage());
        }
    }

    /**
     * Returns the rows read before any failure, or an empty list; errors are logged, never thrown.
     */
    private <T> List<T> query(String sql, Row<T> row, Object... args) {
        List<T> out = new ArrayList<>();
        try (PreparedStatement ps = db.connection().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(row.read(rs));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Economy query failed: " + e.getMessage());
        }
        return out;
    }

    private long queryLong(String sql, Object... args) {
        // The first column of the first row, or 0 when there are no rows or the query fails.
        List<Long> rows = query(sql, rs -> rs.getLong(1), args);
        return rows.isEmpty() ? 0L : rows.get(0);
    }
}
