package com.quavora.megaessentials.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple, thread-safe cooldown registry keyed by (UUID, action-id).
 * Expiry is stored in memory as wall-clock epoch millis and is not persisted.
 */
public final class CooldownRegistry {

    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    private String key(UUID uuid, String action) {
        // Actions are lowercased, so "Home" and "home" share one cooldown. A null uuid becomes
        // "null" and a null action becomes "", so lookups never throw.
        return (uuid == null ? "null" : uuid.toString()) + ":" + (action == null ? "" : action.toLowerCase());
    }

    /** Returns true if the cooldown is still active (not yet expired). */
    public boolean isOnCooldown(UUID uuid, String action) {
        return remainingMs(uuid, action) > 0;
    }

    /** Sets the cooldown. Does nothing if uuid or action is null or durationMs <= 0. */
    public void setCooldown(UUID uuid, String action, long durationMs) {
        if (uuid == null || action == null || durationMs <= 0) return;
        // Stores an absolute expiry. A later call replaces it and does not add to it.
        expiries.put(key(uuid, action), System.currentTimeMillis() + durationMs);
    }

    /** Remaining millis; 0 if none active. Cleans up stale entries on read. */
    public long remainingMs(UUID uuid, String action) {
        Long expiry = expiries.get(key(uuid, action));
        if (expiry == null) return 0L;
        long remaining = expiry - System.currentTimeMillis();
        if (remaining <= 0) {
            // Expired entries are dropped when read, so the map does not keep them.
            expiries.remove(key(uuid, action));
            return 0L;
        }
        return remaining;
    }

    public void clear(UUID uuid, String action) {
        expiries.remove(key(uuid, action));
    }

    /** Removes every registered cooldown for the given player. */
    public void clearAll(UUID uuid) {
        if (uuid == null) return;
        String prefix = uuid.toString() + ":";
        // Depends on key() putting the uuid string first, followed by ':'.
        expiries.keySet().removeIf(k -> k.startsWith(prefix));
    }
}
