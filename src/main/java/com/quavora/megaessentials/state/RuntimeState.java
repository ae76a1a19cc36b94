package com.quavora.megaessentials.state;

import com.quavora.megaessentials.util.CooldownRegistry;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;

/**
 * Internal state for toggles, teleport management, social features,
 * and cached per-player data. All collections are concurrent so they can
 * be accessed safely off the main thread.
 */
public final class RuntimeState {

    // --- Toggles ---
    public final Set<UUID> godMode = ConcurrentHashMap.newKeySet();
    public final Set<UUID> flyMode = ConcurrentHashMap.newKeySet();
    public final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    // --- Teleport ---
    public final Map<UUID, LocationRecord> lastLocation = new ConcurrentHashMap<>();
    /**
     * One request per target UUID; a new put replaces any earlier request for the same key.
     */
    public final Map<UUID, TpaRequest> tpaRequests = new ConcurrentHashMap<>();
    public final Map<UUID, Long> tpaCooldown = new ConcurrentHashMap<>();

    // --- Social ---
    public final Map<UUID, UUID> lastMessaged = new ConcurrentHashMap<>();
    public final Set<UUID> afkPlayers = ConcurrentHashMap.newKeySet();
    public final Map<UUID, Long> lastActivity = new ConcurrentHashMap<>();
    public final Set<UUID> commandSpy = ConcurrentHashMap.newKeySet();
    public final Set<UUID> socialSpy = ConcurrentHashMap.newKeySet();
    public final Set<UUID> msgToggled = ConcurrentHashMap.newKeySet();
    public final Set<UUID> frozen = ConcurrentHashMap.newKeySet();
    /**
     * Only the outer map is concurrent. The inner sets must also be concurrent sets for the
     * class-wide thread-safety rule to hold.
     */
    public final Map<UUID, Set<UUID>> ignoring = new ConcurrentHashMap<>();

    // --- Dirty names set for UUID->name persistence ---
    public final Set<UUID> dirtyNames = ConcurrentHashMap.newKeySet();

    // --- Cached online player names ---
    public final List<String> onlinePlayerNames = new CopyOnWriteArrayList<>();

    // --- Cooldowns ---
    public final CooldownRegistry cooldowns = new CooldownRegistry();

    /**
     * Pairs a location with the wall-clock millis at which it was stored.
     */
    public record LocationRecord(Location location, long storedAtMillis) {}

    public record TpaRequest(UUID requester, long expiresAtMillis) {}
}
