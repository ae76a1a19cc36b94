/*
 * Tracks each online player's client brand and registered plugin channels, and kicks players whose
 * brand or channels match the security.client-brand-blocker rules. The brand comes from
 * onPluginMessageReceived, which parses the raw payload with readBrand, or from a reflective
 * lookup in runChecks. Channels come from PlayerRegisterChannelEvent and from a snapshot of the
 * player's listening channels. Both values live in two per-UUID maps that onQuit clears.
 * registerChannels must be called, and the instance registered as an event listener, before brand
 * messages and events arrive; onJoin then schedules runChecks after a delay, plus any configured
 * rechecks.
 */
package com.quavora.megaessentials.listeners;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class ClientBrandBlocker implements Listener, PluginMessageListener {

    private final MegaEssentialsLite plugin;

    /**
     * Written by onPluginMessageReceived and by runChecks when the reflective lookup succeeds; a
     * later brand message overwrites the earlier value.
     */
    private final Map<UUID, String> brandByPlayer = new ConcurrentHashMap<>();
    /**
     * Channels are only ever added, never removed, until onQuit drops the whole set, so a channel
     * seen once keeps counting for the rest of the session.
     */
    private final Map<UUID, Set<String>> channelsByPlayer = new ConcurrentHashMap<>();

    private static final String CHANNEL_BRAND_NEW = "minecraft:brand";
    private static final String CHANNEL_BRAND_OLD = "MC|Brand";

    public ClientBrandBlocker(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers incoming listeners and outgoing channels for both the namespaced and the legacy
     * brand channel names. Each call has its own try block, so a name the running server's
     * Messenger rejects skips only that one registration.
     */
    public void registerChannels() {
        try {
            plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL_BRAND_NEW, this);
        } catch (Throwable ignored) {}
        try {
            plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL_BRAND_OLD, this);
        } catch (Throwable ignored) {}

        try {
            plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL_BRAND_NEW);
        } catch (Throwable ignored) {}
        try {
            plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL_BRAND_OLD);
        } catch (Throwable ignored) {}
    }

    // -------------------------
    // Config helpers
    // -------------------------

    private boolean enabled() {
        // Off by default. onJoin, onRegisterChannel and onPluginMessageReceived check it first;
        // onQuit cleans up regardless.
        return plugin.getConfig().getBoolean("security.client-brand-blocker.enabled", false);
    }

    private String mode() {
        // The value is trimmed and upper-cased, so " strict " selects STRICT. Every other value,
        // including the BALANCED default, behaves the same, because only STRICT is ever compared.
        return String.valueOf(plugin.getConfig().getString("security.client-brand-blocker.mode", "BALANCED"))
                .trim()
                .toUpperCase(Locale.ROOT);
    }

    private int checkDelayTicks() {
        // Clamped to at least 1 tick, so a configured 0 or negative delay still defers the first
        // check to a later tick.
        return Math.max(1, plugin.getConfig().getInt("security.client-brand-blocker.check-delay-ticks", 60));
    }

    private List<Integer> recheckTicks() {
        // Each entry schedules one extra runChecks after join; a null result becomes an empty list
        // so onJoin can iterate directly.
        List<Integer> v = plugin.getConfig().getIntegerList("security.client-brand-blocker.recheck-ticks");
        return v == null ? List.of() : v;
    }

    private List<String> blockedBrands() {
        return plugin.getConfig().getStringList("security.client-brand-blocker.blocked-brands");
    }

    private List<String> blockedChannels() {
        return plugin.getConfig().getStringList("security.client-brand-blocker.blocked-channels");
    }

    private List<String> strictAllowedBrands() {
        return plugin.getConfig().getStringList("security.client-brand-blocker.strict-allowed-brands");
    }

    private boolean strictKickIfNoBrand() {
        return plugin.getConfig().getBoolean("security.client-brand-blocker.strict-kick-if-no-brand", true);
    }

    // -------------------------
    // Blocking logic
    // -------------------------

    private boolean isBlockedBrand(String brand) {
        if (brand == null) return false;
        // The brand is lower-cased once here and configured tokens are lower-cased on their side,
        // so every substring test is case-insensitive.
        final String b = brand.toLowerCase(Locale.ROOT);

        // Quick sanity: block overly long or binary-looking brands
        if (b.length() > 64) return true;
        // Any control character below space, other than newline, carriage return or tab, blocks
        // the brand before any list is consulted.
        for (int i = 0; i < b.length(); i++) {
            char c = b.charAt(i);
            if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') return true;
        }

        // Tokens match as substrings: a token "abc" blocks the brand "abc-client". This list runs
        // before the STRICT allow list, so a brand containing a blocked token stays blocked even
        // if it also contains an allowed one.
        List<String> list = blockedBrands();
        if (list != null) {
            for (String s : list) {
                if (s == null || s.isBlank()) continue;
                String needle = s.toLowerCase(Locale.ROOT).trim();
                if (!needle.isEmpty() && b.contains(needle)) return true;
            }
        }

        // Example in STRICT with allowed ["vanilla"]: "fabric" matches no allowed token and
        // contains "fabric", so it is blocked. In any other mode the same brand passes unless a
        // blocked-brands token matches it.
        if ("STRICT".equals(mode())) {
            List<String> allowed = strictAllowedBrands();
            if (allowed != null && !allowed.isEmpty()) {
                // a brand matching any allowed token is never blocked
                for (String a : allowed) {
                    if (a == null || a.isBlank()) continue;
                    if (b.contains(a.toLowerCase(Locale.ROOT).trim())) return false;
                }
            }

            // Otherwise STRICT blocks common modloaders.
            if (b.contains("forge") || b.contains("fabric") || b.contains("quilt") || b.contains("liteloader")) {
                return true;
            }
        }

        return false;
    }

    private boolean isBlockedByChannels(Set<String> channels) {
        // The match is exact apart from case. Configured entries are trimmed but player channel
        // names are not. An empty channel set or an empty config list never blocks.
        if (channels == null || channels.isEmpty()) return false;

        List<String> blk = blockedChannels();
        if (blk == null || blk.isEmpty()) return false;

        // exact match (case-insensitive)
        for (String ch : channels) {
            if (ch == null || ch.isBlank()) continue;
            for (String b : blk) {
                if (b == null || b.isBlank()) continue;
                if (ch.equalsIgnoreCase(b.trim())) return true;
            }
        }
        return false;
    }

    // -------------------------
    // Kick
    // -------------------------

    private void kick(Player p, String brand, String reason) {
        // Does nothing for a player who has already left, for example when a task scheduled by the
        // message or channel handlers runs after quit.
        if (p == null || !p.isOnline()) return;

        List<String> lines = plugin.getConfig().getStringList("security.client-brand-blocker.kick-message");
        // An absent or empty kick-message list falls back to a fixed text, and the brand and
        // reason are not shown.
        if (lines == null || lines.isEmpty()) {
            p.kickPlayer(TextUtil.color("&cYour client is not allowed on this server."));
            return;
        }

        // Config lines are joined with newlines; a null brand or reason is shown as "Unknown" or
        // "Not allowed".
        String msg = String.join("\n", lines)
                .replace("{brand}", brand == null ? "Unknown" : brand)
                .replace("{reason}", reason == null ? "Not allowed" : reason);

        p.kickPlayer(TextUtil.color(msg));
    }

    // -------------------------
    // Paper best-effort: client brand (if available)
    // -------------------------

    private String tryPaperClientBrand(Player p) {
        // Paper has Player#getClientBrandName() on supported versions.
        // If compiled against Spigot API older than Paper, this is safe via reflection.
        try {
            // The method is looked up on the runtime class, so it is found only where the server's
            // Player implementation has it. A failure, a null result or a blank result all return
            // null, which callers treat as no brand.
            Method m = p.getClass().getMethod("getClientBrandName");
            Object v = m.invoke(p);
            if (v == null) return null;
            String s = String.valueOf(v).trim();
            return s.isBlank() ? null : s;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // -------------------------
    // Events
    // -------------------------

    private void snapshotListeningChannels(Player p) {
        if (p == null) return;
        try {
            // The set is created on first use as a concurrent set, so this snapshot and
            // onRegisterChannel add to the same set.
            Set<String> set = channelsByPlayer.computeIfAbsent(p.getUniqueId(), k -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
            // Some server versions support this:
            try {
                // Merges the server's current listening channels into the stored set; nothing is
                // removed here.
                Set<String> listening = p.getListeningPluginChannels();
                if (listening != null) set.addAll(listening);
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    /**
     * The check order decides the kick reason: a missing brand in STRICT comes first, then a
     * blocked brand, then blocked channels, and the first match returns. Each call first refreshes
     * the channels and, if no brand message has arrived yet, tries the reflective lookup and
     * caches any result.
     */
    private void runChecks(Player p) {
        if (p == null || !p.isOnline()) return;

        snapshotListeningChannels(p);

        String brand = brandByPlayer.get(p.getUniqueId());

        if (brand == null) {
            String paperBrand = tryPaperClientBrand(p);
            if (paperBrand != null) {
                brand = paperBrand;
                brandByPlayer.put(p.getUniqueId(), brand);
            }
        }

        Set<String> channels = channelsByPlayer.getOrDefault(p.getUniqueId(), Collections.emptySet());

        // With strict-kick-if-no-brand true (the default), a STRICT player whose brand is still
        // unknown when this runs is kicked. The join delay therefore sets how long a client has to
        // send its brand.
        if ("STRICT".equals(mode()) && brand == null && strictKickIfNoBrand()) {
            kick(p, null, "no brand provided");
            return;
        }

        if (brand != null && isBlockedBrand(brand)) {
            kick(p, brand, "blocked brand");
            return;
        }

        if (isBlockedByChannels(channels)) {
            kick(p, brand == null ? "Unknown" : brand, "blocked plugin channel");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        if (!enabled()) return;

        final Player p = e.getPlayer();

        // The first check runs check-delay-ticks after join (60 by default), with one more
        // independent task for each recheck entry.
        Bukkit.getScheduler().runTaskLater(plugin, () -> runChecks(p), checkDelayTicks());

        for (Integer t : recheckTicks()) {
            if (t == null) continue;
            // Example: recheck-ticks [100, 0] adds checks 100 ticks and 1 tick after join; each
            // returns at once if the player is offline by then.
            int ticks = Math.max(1, t);
            Bukkit.getScheduler().runTaskLater(plugin, () -> runChecks(p), ticks);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRegisterChannel(PlayerRegisterChannelEvent e) {
        if (!enabled()) return;

        Player p = e.getPlayer();
        if (p == null) return;

        String ch = e.getChannel();
        if (ch == null || ch.isBlank()) return;

        // Recorded at once, so channels registered before the delayed check are already in the set
        // when runChecks reads it.
        channelsByPlayer.computeIfAbsent(p.getUniqueId(), k -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
                .add(ch);

        // Immediate re-check of the channels; the brand checks wait for the configured delay after join
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The stored brand only fills the {brand} placeholder here; brand rules are not
            // evaluated in this task.
            if (isBlockedByChannels(channelsByPlayer.get(p.getUniqueId()))) kick(p, brandByPlayer.getOrDefault(p.getUniqueId(), "Unknown"), "blocked plugin channel");
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // Removing both entries stops the maps from growing with departed players; a player who
        // rejoins starts with no recorded brand or channels.
        brandByPlayer.remove(e.getPlayer().getUniqueId());
        channelsByPlayer.remove(e.getPlayer().getUniqueId());
    }

    // -------------------------
    // PluginMessage brand parsing
    // -------------------------

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!enabled()) return;
        if (player == null || message == null) return;

        // Channel names are compared ignoring case; messages on any other channel are ignored.
        if (!CHANNEL_BRAND_NEW.equalsIgnoreCase(channel) && !CHANNEL_BRAND_OLD.equalsIgnoreCase(channel)) {
            return;
        }

        String brand = readBrand(message);
        if (brand == null || brand.isBlank()) return;

        // Stored even when allowed, so the delayed runChecks sees a brand and, in STRICT, does not
        // kick for a missing one.
        brandByPlayer.put(player.getUniqueId(), brand);

        if (isBlockedBrand(brand)) {
            // The kick is deferred to a scheduler task rather than issued inside the message
            // callback.
            Bukkit.getScheduler().runTask(plugin, () -> kick(player, brand, "blocked brand"));
        }
    }

    private String readBrand(byte[] data) {
        // readUTF expects a two-byte big-endian length followed by modified UTF-8. For a payload
        // starting 0x07 'v', that length reads as 0x0776 = 1910 bytes, more than the array holds,
        // so it throws and the fallback runs.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // Proper UTF string
            return in.readUTF();
        } catch (Throwable ignored) {
            try {
                // the brand is a VarInt length and then UTF-8 bytes: skip the length
                int off = 0;
                while (off < data.length - 1 && (data[off] & 0x80) != 0) off++;
                // Example: bytes 0x07 then "vanilla": the first byte has no continuation bit, so
                // off stays 0 and the text is the 7 bytes from index 1. A single-byte payload
                // gives an empty string, which the caller drops as blank; an empty payload throws
                // here and yields null.
                return new String(data, off + 1, data.length - off - 1, StandardCharsets.UTF_8).trim();
            } catch (Throwable ignored2) {
                return null;
            }
        }
    }

    public void shutdown() {
    }
}
