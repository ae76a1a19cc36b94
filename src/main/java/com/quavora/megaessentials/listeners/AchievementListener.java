/*
 * Forwards advancements that are announced in chat to the Discord bridge, as the player and the
 * title flattened to plain text.
 */
package com.quavora.megaessentials.listeners;

import com.quavora.megaessentials.MegaEssentialsLite;

import io.papermc.paper.advancement.AdvancementDisplay;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

public final class AchievementListener implements Listener {

    private final MegaEssentialsLite plugin;

    public AchievementListener(MegaEssentialsLite plugin) { this.plugin = plugin; }

    /**
     * MONITOR runs after the other handlers, and this one only reads the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent e) {
        // only advancements announced in chat (recipes and hidden ones have no display)
        AdvancementDisplay display = e.getAdvancement().getDisplay();
        if (display == null || !display.doesAnnounceToChat()) return;
        // A missing bridge skips the send. Any Throwable from it is swallowed so the advancement
        // event carries on unaffected.
        try {
            if (plugin.getDiscord() != null) {
                plugin.getDiscord().sendAchievement(e.getPlayer(), PlainTextComponentSerializer.plainText().serialize(display.title()));
            }
        } catch (Throwable ignored) {}
    }
}
