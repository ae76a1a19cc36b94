/*
 * Builds the Nether and End lock state from the plugin config and the plugin's data store, and
 * answers whether each dimension is still locked. reload() rebuilds both locks through loadLock(),
 * which turns the mode, duration or until date, and start settings into a single open-at time in
 * epoch millis. While loading, it reads and writes the data store's stored start time and
 * last-enabled flag, and this decides when a new lock cycle starts. After loading, the query
 * methods compare the current clock with that open-at time.
 */
package com.quavora.megaessentials.locks;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Config-only nether/end locks.
 *
 * Config keys supported:
 * dimension-locks.nether.enabled: true
 * dimension-locks.nether.mode: DURATION | UNTIL
 * dimension-locks.nether.start: AUTO or date/time (optional)
 * dimension-locks.nether.duration-hours: 72  (recommended)
 * dimension-locks.nether.duration-days: 3    (alternative) -> 72 hours
 * dimension-locks.nether.until: 2026-01-30 20:00 (for UNTIL)
 *
 * Auto-start rules:
 * - AUTO means start now on first ever enable.
 * - If disabled in config, start resets on next enable (we treat as new).
 */
public final class DimensionLockManager {

    /**
     * Formats are tried in array order and the first that parses wins; the last one must stay
     * identity-equal to the constant because parseDateMillis() checks it by reference.
     */
    private static final DateTimeFormatter[] DATE_FORMATS = new DateTimeFormatter[]{
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ISO_OFFSET_DATE_TIME
    };

    private final MegaEssentialsLite plugin;

    /**
     * Both fields are replaced together on every reload().
     */
    private Lock nether;
    private Lock end;

    public DimensionLockManager(MegaEssentialsLite plugin) {
        this.plugin = plugin;
        // Loading in the constructor means the locks are ready at once, but it may also write to
        // the data store and the config.
        reload();
    }

    public void reload() {
        this.nether = loadLock("nether", World.Environment.NETHER);
        this.end = loadLock("end", World.Environment.THE_END);
    }

    public boolean isLocked(World.Environment env) {
        Lock l = getLock(env);
        if (l == null || !l.enabled) return false;

        long now = System.currentTimeMillis();
        // An open-at time of 0, which is what an unparseable UNTIL date gives, makes this false
        // for any current time.
        return now < l.openAtMillis;
    }

    public long timeLeftMillis(World.Environment env) {
        Lock l = getLock(env);
        if (l == null || !l.enabled) return 0;
        // The result is clamped so a lock that has already opened reports 0 instead of a negative
        // value.
        return Math.max(0L, l.openAtMillis - System.currentTimeMillis());
    }

    public String denyMessage(World.Environment env) {
        Lock l = getLock(env);
        if (l == null) return "";

        // Every {time} placeholder in the message is replaced with the formatted remaining time
        // before colour codes are applied.
        String time = TextUtil.niceTimeLeft(timeLeftMillis(env));
        return TextUtil.color(TextUtil.stripNull(l.denyMessage).replace("{time}", time));
    }

    public boolean hologramEnabled(World.Environment env) {
        Lock l = getLock(env);
        // The hologram counts only when the lock itself is enabled.
        return l != null && l.enabled && l.holoEnabled;
    }

    public ConfigurationSection hologramSection(World.Environment env) {
        Lock l = getLock(env);
        return l == null ? null : l.holoSection;
    }

    private Lock getLock(World.Environment env) {
        // A null environment, or any environment other than the Nether and the End, maps to no
        // lock, which the callers treat as unlocked.
        if (env == null) return null;
        return switch (env) {
            case NETHER -> nether;
            case THE_END -> end;
            default -> null;
        };
    }

    private Lock loadLock(String id, World.Environment env) {

        String base = "dimension-locks." + id;

        boolean enabled = plugin.getConfig().getBoolean(base + ".enabled", false);
        // A disabled lock only writes to the data store when the stored flag is still true, so
        // repeated reloads while disabled do not save each time.
        if (!enabled) {
            // Disabled: record disabled so next enable is treated as a new cycle.
            if (plugin.getDataStore().getDimensionLockEnabledLast(id)) {
                plugin.getDataStore().setDimensionLockEnabledLast(id, false);
                plugin.getDataStore().save();
            }
            // A disabled lock has no open-at time, no message and no hologram.
            return new Lock(id, env, false, 0L, "", false, null);
        }

        String mode = plugin.getConfig().getString(base + ".mode", "DURATION");
        // A null mode is treated as DURATION, and any value other than UNTIL, in any letter case,
        // also takes the DURATION path.
        mode = mode == null ? "DURATION" : mode.toUpperCase(Locale.ROOT);

        // ---- Auto-start tracking ----
        boolean lastEnabled = plugin.getDataStore().getDimensionLockEnabledLast(id);
        // If it previously stored false (disabled), treat this as enabling a new cycle.
        if (!lastEnabled) {
            // lastEnabled was read before this write, so the reset check below still sees whether
            // this is the first enable after a disable.
            plugin.getDataStore().setDimensionLockEnabledLast(id, true);
            plugin.getDataStore().save();
        }

        long openAt;

        if ("UNTIL".equals(mode)) {
            String until = plugin.getConfig().getString(base + ".until", "");
            openAt = parseDateMillis(until);
            // Zero or negative results from parsing are normalised to 0, so the lock is treated as
            // already open.
            if (openAt <= 0) openAt = 0;

        } else {
            // DURATION
            int hours = plugin.getConfig().getInt(base + ".duration-hours", -1);

            // allow duration-days as alternative
            if (hours < 0) {
                int days = Math.max(0, plugin.getConfig().getInt(base + ".duration-days", 0));
                // Days are used only when hours are missing or negative: duration-days 3 gives 72
                // hours, and negative days count as 0.
                hours = days * 24;
            }

            // A zero result, from no duration keys at all, still locks for 1 hour.
            if (hours <= 0) hours = 1;

            String startStr = plugin.getConfig().getString(base + ".start", "AUTO");

            // Control start reset:
            // - Default: only reset when transitioning from disabled -> enabled
            // - Force reset: set force-reset-start: true (one enable only)
            boolean forceReset = plugin.getConfig().getBoolean(base + ".force-reset-start", false);

            // If not forced, only reset on first enable after disable, and only when no start date is configured
            boolean resetOnEnable = plugin.getConfig().getBoolean(base + ".reset-start-on-enable", true);

            long startMillis;
            // The start is reset to now when forced, or on the first enable after a disable when
            // reset-start-on-enable is true and the start value is not a parseable date.
            if (forceReset || (resetOnEnable && !lastEnabled && parseDateMillis(startStr) <= 0)) {
                // Start now
                startMillis = System.currentTimeMillis();
                plugin.getDataStore().setDimensionLockStart(id, startMillis);
                plugin.getDataStore().setDimensionLockEnabledLast(id, true);
                plugin.getDataStore().save();

                // If force-reset was used, it must be reset in config or it'd apply forever.
                plugin.getConfig().set(base + ".force-reset-start", false);
                // The flag is written back as false before saving, so a forced reset applies to
                // one load only.
                plugin.saveConfig();
            } else {
                // Configured start date, else stored start; if missing, set it now
                startMillis = resolveStartMillis(id, startStr);
            }

            // The hours are widened to long before multiplying: 72 hours adds 259,200,000 ms to
            // the start.
            openAt = startMillis + hours * 3600L * 1000L;
        }

        String denyMsg = plugin.getConfig().getString(base + ".deny-message",
                plugin.getConfig().getString("dimension-locks.messages.locked",
                        "&cThis dimension is locked. Opens in &f{time}&c."));

        ConfigurationSection holoSec = plugin.getConfig().getConfigurationSection(base + ".hologram");
        // The hologram section is kept even when its enabled key is false; only the flag is turned
        // off.
        boolean holoEnabled = holoSec != null && holoSec.getBoolean("enabled", false);

        return new Lock(id, env, true, openAt, denyMsg, holoEnabled, holoSec);
    }

    private long resolveStartMillis(String id, String startStr) {
        startStr = startStr == null ? "AUTO" : startStr.trim();

        // AUTO in any letter case, or a blank value, uses the stored start, and stores now as the
        // start when none has been stored yet.
        if (startStr.equalsIgnoreCase("AUTO") || startStr.isBlank()) {
            long stored = plugin.getDataStore().getDimensionLockStart(id);
            if (stored > 0) return stored;

            long now = System.currentTimeMillis();
            plugin.getDataStore().setDimensionLockStart(id, now);
            plugin.getDataStore().save();
            return now;
        }

        long parsed = parseDateMillis(startStr);
        // A start value that cannot be parsed falls back to the stored start, the same as AUTO.
        if (parsed > 0) return parsed;

        // fallback
        long stored = plugin.getDataStore().getDimensionLockStart(id);
        if (stored > 0) return stored;

        long now = System.currentTimeMillis();
        plugin.getDataStore().setDimensionLockStart(id, now);
        plugin.getDataStore().save();
        return now;
    }

    private long parseDateMillis(String input) {
        if (input == null) return 0;
        String s = input.trim();
        if (s.isBlank()) return 0;

        // epoch millis/seconds
        if (s.matches("\\d+")) {
            try {
                // Ten digits or fewer are read as epoch seconds and multiplied by 1000, and longer
                // strings as epoch millis; a string too long for a long falls through to the date
                // formats, which then fail.
                long v = Long.parseLong(s);
                if (s.length() > 10) return v;     // ms
                return v * 1000L;                  // seconds
            } catch (NumberFormatException ignored) {}
        }

        ZoneId zone = configuredZoneId();

        for (DateTimeFormatter f : DATE_FORMATS) {
            try {
                // Only the offset format carries its own offset; the local formats are read in the
                // configured zone.
                if (f == DateTimeFormatter.ISO_OFFSET_DATE_TIME) {
                    OffsetDateTime odt = OffsetDateTime.parse(s, f);
                    return odt.toInstant().toEpochMilli();
                } else {
                    LocalDateTime ldt = LocalDateTime.parse(s, f);
                    return ldt.atZone(zone).toInstant().toEpochMilli();
                }
            } catch (DateTimeParseException ignored) {}
        }

        // Date only: 2026-01-30
        try {
            // A date with no time opens at the start of that day in the configured zone.
            LocalDate d = LocalDate.parse(s, DateTimeFormatter.ISO_LOCAL_DATE);
            return d.atStartOfDay(zone).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {}

        // 0 tells callers that nothing parsed.
        return 0;
    }

    /** Parses a date/time or epoch value to epoch millis; 0 if it cannot be parsed. */
    public long parseUntilMillis(String input) {
        // Public access to the same parser, with the same epoch and zone rules.
        return parseDateMillis(input);
    }

    private ZoneId configuredZoneId() {
        String raw = plugin.getConfig().getString("dimension-locks.timezone", "Europe/London");
        // An unknown or malformed zone id falls back to the JVM's default zone.
        try { return ZoneId.of(raw); }
        catch (Exception ignored) { return ZoneId.systemDefault(); }
    }

    /**
     * Holds one dimension's loaded settings; openAtMillis is the epoch millis at which the lock
     * ends.
     */
    private record Lock(
            String id,
            World.Environment env,
            boolean enabled,
            long openAtMillis,
            String denyMessage,
            boolean holoEnabled,
            ConfigurationSection holoSection
    ) {}
}
