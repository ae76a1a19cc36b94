/*
 * Handles chat in two passes. At LOW it cancels a muted player's message and tells them how long
 * is left. For an unmuted sender, it removes every player viewer who ignores that sender, while
 * non-player viewers keep the message. At MONITOR it relays messages that were not cancelled to
 * Discord as plain text.
 */
package com.quavora.megaessentials.listeners;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.data.MuteInfo;
import com.quavora.megaessentials.util.TextUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class ChatListener implements Listener {

    private final MegaEssentialsLite plugin;

    public ChatListener(MegaEssentialsLite plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        Player p = e.getPlayer();
        // enforce mutes (getMute also lets an expired mute go)
        MuteInfo mute = plugin.getDataStore().getMute(p.getUniqueId());
        if (mute != null) {
            e.setCancelled(true);
            // A null or blank reason adds nothing; any other reason follows in grey brackets.
            String reason = mute.reason() == null || mute.reason().isBlank() ? "" : " &7(" + mute.reason() + ")";
            // Time left is the stored expiry minus now. For example, an expiry 90,000 ms away
            // shows as 1m 30s.
            p.sendMessage(TextUtil.color("&cYou are muted for another &f"
                    + TextUtil.niceTimeLeft(mute.untilEpochMillis() - System.currentTimeMillis()) + "&c." + reason));
            return;
        }
        // players ignoring the sender don't receive the message
        e.viewers().removeIf(a -> a instanceof Player v && plugin.getDataStore().isIgnoring(v.getUniqueId(), p.getUniqueId()));
    }

    /**
     * ignoreCancelled keeps muted messages, and any that another handler cancelled, away from
     * Discord.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRelay(AsyncChatEvent e) {
        // Minecraft -> Discord chat relay
        try {
            // A missing bridge skips the relay. Any Throwable from it is swallowed, so chat itself
            // is never affected.
            if (plugin.getDiscord() != null) {
                plugin.getDiscord().sendMinecraftChat(e.getPlayer(), PlainTextComponentSerializer.plainText().serialize(e.message()));
            }
        } catch (Throwable ignored) {}
    }
}
