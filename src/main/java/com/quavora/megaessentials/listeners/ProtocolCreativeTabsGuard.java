/*
 * Watches incoming creative-mode set-slot packets through ProtocolLib and cancels hotbar writes
 * that a creative player sends in quick bursts, with a throttled chat notice. A per-player Burst
 * record, shared by the packet handler and notifyOnce, holds a fixed time window, the packet count
 * within it and the time of the last notice. start registers one packet adapter; stop removes it
 * and clears all records. Every setting is read from the plugin config on each packet rather than
 * cached.
 */
package com.quavora.megaessentials.listeners;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public final class ProtocolCreativeTabsGuard {

    private final MegaEssentialsLite plugin;
    /**
     * Obtained at construction, so ProtocolLib has to be loaded before this class is instantiated.
     */
    private final ProtocolManager pm;

    /**
     * Non-null exactly while listening; start and stop use it as the on/off state.
     */
    private PacketAdapter adapter;

    private static final class Burst {
        /**
         * A windowStartMs of 0 marks a record with no window yet. count covers every slot packet
         * in the window, hotbar or not.
         */
        volatile long windowStartMs = 0L;
        volatile int count = 0;
        volatile long lastNotifyMs = 0L;
    }

    private final Map<UUID, Burst> bursts = new ConcurrentHashMap<>();

    /**
     * Resolves the "Set Creative Mode Slot" packet type in a version-safe way.
     * NOTE: This packet exists for Creative MODE (player sets a stack into a hotbar slot).
     * It is NOT the creative TAB menu scroll packet. It is still useful for "Saved Hotbars" spam.
     */
    private PacketType[] resolveCreativeSlotPacketTypes() {
        try {
            // Most common name across ProtocolLib versions:
            PacketType base = PacketType.Play.Client.SET_CREATIVE_SLOT;

            // Some variants differ in naming (kept optional to avoid hard failure on other builds).
            try {
                // The second name is probed reflectively and added only when it resolves to a
                // different PacketType object, so one packet type is not listened for twice.
                Field f = PacketType.Play.Client.class.getField("SET_CREATIVE_MODE_SLOT");
                Object v = f.get(null);
                if (v instanceof PacketType pt && pt != base) {
                    return new PacketType[]{ base, pt };
                }
            } catch (Throwable ignored) {
                // ignore
            }

            return new PacketType[]{ base };
        } catch (Throwable t) {
            // Fail closed (do nothing) if the packet type cannot be resolved.
            return new PacketType[0];
        }
    }

    public ProtocolCreativeTabsGuard(MegaEssentialsLite plugin) {
        this.plugin = plugin;
        this.pm = ProtocolLibrary.getProtocolManager();
    }

    private boolean enabled() {
        return plugin.getConfig().getBoolean("restricted-creative.enabled", false);
    }

    private boolean savedHotbarsBlockerEnabled() {
        return plugin.getConfig().getBoolean("restricted-creative.saved-hotbars-blocker.enabled", true);
    }

    private boolean blockCreativeMenuAll() {
        return plugin.getConfig().getBoolean("restricted-creative.block-creative-menu", false);
    }

    /**
     * Either permission node exempts the player; a null player is never exempt.
     */
    private boolean isExempt(Player p) {
        return p != null && (p.hasPermission("megaessentials.rcreative.exempt")
                || p.hasPermission("megaessentials.restrictedcreative.exempt"));
    }

    private long windowMs() {
        return plugin.getConfig().getLong("restricted-creative.saved-hotbars-blocker.burst-window-ms", 250L);
    }

    private int burstCount() {
        return plugin.getConfig().getInt("restricted-creative.saved-hotbars-blocker.burst-count", 4);
    }

    private boolean cancelHotbarSlots() {
        return plugin.getConfig().getBoolean("restricted-creative.saved-hotbars-blocker.cancel-hotbar-slots", true);
    }

    private boolean notifyPlayer() {
        return plugin.getConfig().getBoolean("restricted-creative.saved-hotbars-blocker.notify", true);
    }

    private long notifyCooldownMs() {
        return plugin.getConfig().getLong("restricted-creative.saved-hotbars-blocker.notify-cooldown-ms", 1500L);
    }

    private void notifyOnce(Player p) {
        if (!notifyPlayer() || p == null) return;
        // Shares the Burst record with the packet handler. Example with the 1500 ms default: a
        // notice at t=1000 suppresses further notices until t=2500.
        Burst b = bursts.computeIfAbsent(p.getUniqueId(), k -> new Burst());
        long now = System.currentTimeMillis();
        if (now - b.lastNotifyMs < notifyCooldownMs()) return;
        b.lastNotifyMs = now;

        String msg = plugin.getConfig().getString(
                "restricted-creative.saved-hotbars-blocker.message",
                "&cSaved Hotbars are disabled on this server."
        );
        p.sendMessage(TextUtil.color(msg));
    }

    /**
     * Start listening. Safe to call multiple times.
     */
    public void start() {
        // Returns early when an adapter is already registered, so repeated calls add only one
        // listener.
        if (adapter != null) return;

        PacketType[] types = resolveCreativeSlotPacketTypes();

        adapter = new PacketAdapter(plugin, ListenerPriority.HIGHEST, types) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                if (!enabled() || !savedHotbarsBlockerEnabled()) return;
                // With block-creative-menu true, this handler returns before counting and leaves
                // those packets untouched.
                if (blockCreativeMenuAll()) return;

                Player p = event.getPlayer();
                if (p == null) return;
                if (p.getGameMode() != GameMode.CREATIVE) return;
                if (isExempt(p)) return;

                // Slot index is integer field 0 in this packet.
                Integer slotObj = event.getPacket().getIntegers().readSafely(0);
                // With no integer field, the slot is read from the first short field; if that also
                // fails, the packet passes unchanged.
                if (slotObj == null) {
                    try {
                        slotObj = (int) event.getPacket().getShorts().read(0);
                    } catch (Throwable ignored) {
                        return;
                    }
                }
                int slot = slotObj;

                // Player inventory hotbar is typically 36..44
                boolean isHotbar = (slot >= 36 && slot <= 44);

                long now = System.currentTimeMillis();
                Burst b = bursts.computeIfAbsent(p.getUniqueId(), k -> new Burst());

                long win = windowMs();
                // The window is fixed, not sliding: it starts at a packet and resets only when a
                // packet arrives more than windowMs after that start. With 250 ms, packets at 0,
                // 100, 200 and 300 ms count 1, 2, 3, then restart at 1.
                if (b.windowStartMs == 0L || (now - b.windowStartMs) > win) {
                    b.windowStartMs = now;
                    b.count = 1;
                } else {
                    b.count++;
                }

                // Only hotbar slots are cancelled, but packets to other slots still raise the
                // count.
                if (b.count >= burstCount() && isHotbar && cancelHotbarSlots()) {
                    event.setCancelled(true);
                    notifyOnce(p);
                    return;
                }

                // Also treat "writing into hotbar" as a strong signal even below the burst count.
                if (isHotbar && cancelHotbarSlots() && b.count >= 2 && b.count <= burstCount() + 8 && b.count >= (burstCount() - 1)) {
                    // Reached when count is at least 2, at least burstCount-1 and at most
                    // burstCount+8. With the default of 4 that is count 3, so the third hotbar
                    // packet in a window is cancelled while the first two pass.
                    event.setCancelled(true);
                    notifyOnce(p);
                }
            }
        };

        pm.addPacketListener(adapter);
    }

    public void stop() {
        try {
            if (adapter != null) {
                pm.removePacketListener(adapter);
                // Setting the field to null lets a later start register a new adapter.
                adapter = null;
            }
        } catch (Throwable ignored) {}
        // Dropping all Burst records restarts windows and notice cooldowns for every player.
        bursts.clear();
    }
}
