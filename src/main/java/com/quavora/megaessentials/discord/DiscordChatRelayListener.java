/*
 * Relays human messages from one configured guild channel into Minecraft as a "[Discord] author:
 * text" broadcast. It first flattens line breaks, replaces the § character, defuses everyone/here
 * mentions and caps the length.
 */
package com.quavora.megaessentials.discord;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.bukkit.Bukkit;

public final class DiscordChatRelayListener extends ListenerAdapter {
    private final MegaEssentialsLite plugin;

    public DiscordChatRelayListener(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        if (!event.isFromGuild()) return;
        if (event.getAuthor().isBot() || event.getAuthor().isSystem()) return;
        if (event.getMessage().isWebhookMessage()) return;
        if (!plugin.getConfig().getBoolean("discord.enabled", false)) return;
        if (!plugin.getConfig().getBoolean("discord.chat-relay.enabled", true)) return;

        // Three config keys are tried in order and the first non-zero value wins. Zero or a
        // negative value disables the relay.
        long target = plugin.getConfig().getLong("discord.channels.chat", 0L);
        if (target == 0L) target = plugin.getConfig().getLong("discord.channels.chat-channel-id", 0L);
        if (target == 0L) target = plugin.getConfig().getLong("discord.chat-channel-id", 0L);
        if (target <= 0L) return;
        if (event.getChannel().getIdLong() != target) return;

        String raw = event.getMessage().getContentDisplay();
        if (raw == null || raw.isBlank()) return;
        // Link commands are handled by DiscordEconomyListener, so they are not echoed into game
        // chat.
        if (raw.startsWith("!link")) return;

        raw = raw.replace('\n', ' ').replace('\r', ' ');
        // § starts Minecraft legacy formatting codes, so replacing it stops Discord users from
        // styling the broadcast.
        raw = raw.replace('§', '?');
        raw = raw.replace("@everyone", "everyone").replace("@here", "here");

        String author = event.getMember() != null && event.getMember().getEffectiveName() != null
                ? event.getMember().getEffectiveName() : event.getAuthor().getName();
        // A 300-character message becomes its first 256 characters plus "...", 259 in total.
        if (raw.length() > 256) raw = raw.substring(0, 256) + "...";

        String msg = TextUtil.color("&9[Discord] &b" + author + "&7: &f" + raw);
        // JDA delivers events on its own threads, so the broadcast is handed to the server's main
        // thread.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcastMessage(msg));
    }
}
