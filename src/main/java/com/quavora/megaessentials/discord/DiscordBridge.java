/*
 * Connects the plugin to Discord through JDA and relays server events (joins, quits, deaths,
 * commands, moderation, maintenance, achievements, chat, shop receipts) to configured channels or
 * direct messages. start() tears down any earlier session, builds the JDA client with the
 * slash-command, chat-relay and economy listeners, starts a queue drainer and hands
 * finishStartupAsync the blocking wait for readiness, after which guild slash commands are synced,
 * the presence task starts and an online status goes out. Normal sends are wrapped as Runnables,
 * offered to a shared queue and run in small batches by an async Bukkit timer, while stop() sends
 * the offline status synchronously before clearing that queue and shutting JDA down. The volatile
 * jda field is the shared switch: every public sender returns early while it is null. Failed
 * starts are retried every 30 seconds, up to 5 times.
 */
package com.quavora.megaessentials.discord;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.maintenance.MaintenanceState;
import com.quavora.megaessentials.maintenance.PendingMaintenance;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;
import net.dv8tion.jda.api.utils.MemberCachePolicy;
import net.dv8tion.jda.api.utils.cache.CacheFlag;
import net.dv8tion.jda.api.utils.data.DataObject;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * start(), stop() and the queue, retry and presence helpers are synchronized on this instance; the
 * public senders are not and may be called from any thread, touching only the volatile fields and
 * the concurrent queue.
 */
public final class DiscordBridge {

    /**
     * Lower-cased names that syncGuildCommands deletes from the guild before re-registering; it
     * holds exactly the fifteen names built in desiredGuildCommands.
     */
    private static final java.util.Set<String> SUPPORTED_SLASH_COMMANDS = java.util.Set.of(
            "ban", "tempban", "unban", "kick", "mute", "unmute", "say", "tps", "link",
            "balance", "pay", "request", "shop", "buy", "whois"
    );

    private final MegaEssentialsLite plugin;
    /**
     * Lower-cased log types whose missing-channel warning has already been logged, so each type
     * warns once per session; start() clears it.
     */
    private final java.util.Set<String> warnedMissingLogChannels = ConcurrentHashMap.newKeySet();
    /**
     * Same once-only guard for the chat channel, reset in start().
     */
    private volatile boolean warnedMissingChat = false;
    /**
     * Null while stopped; methods copy it to a local or re-check it before use, since stop() can
     * null it from another thread at any time.
     */
    private volatile JDA jda;
    private volatile BukkitPresenceTask presenceTask;
    /**
     * Assigned inside the builder expression in start(), and read by the DM helpers near the end
     * of the class.
     */
    private volatile DiscordEconomyListener economyListener;
    /**
     * Unbounded; enqueue offers tasks, the timer in startQueueDrainer polls them, and
     * stopQueueDrainer clears it.
     */
    private final LinkedBlockingQueue<Runnable> discordQueue = new LinkedBlockingQueue<>();
    private volatile BukkitTask queueDrainTask;
    private volatile BukkitTask retryTask;
    /**
     * Counts retries scheduled since the last successful awaitReady; only finishStartupAsync
     * resets it.
     */
    private volatile int failedStartAttempts = 0;

    public DiscordBridge(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    /**
     * Tasks raised while jda is null are dropped with a fine-level log rather than buffered for a
     * later session.
     */
    private void enqueue(Runnable task) {
        if (task == null) return;
        if (!isReady()) {
            plugin.getLogger().fine("[MegaEssentialsLite] Discord queue skipped while bridge is not ready.");
            return;
        }
        discordQueue.offer(task);
    }

    /**
     * Calls stopQueueDrainer first, which cancels the old timer and empties the queue, so at most
     * one drainer runs.
     */
    private synchronized void startQueueDrainer() {
        stopQueueDrainer();
        // Runs up to 10 queued Discord tasks every 10 ticks, once the bridge is connected (channels are cached from then).
        queueDrainTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            JDA current = jda;
            // JDA.Status is an ordered enum; any state before CONNECTED skips this round and
            // leaves tasks queued for the next one. A null jda does not skip the round.
            if (current != null && current.getStatus().compareTo(JDA.Status.CONNECTED) < 0) return;
            // At 20 ticks per second this allows up to 20 tasks per second; anything beyond that
            // waits in the queue.
            for (int i = 0; i < 10; i++) {
                Runnable next = discordQueue.poll();
                if (next == null) break;
                try {
                    next.run();
                } catch (Throwable t) {
                    plugin.getLogger().warning("Failed to send to Discord: " + t.getMessage());
                }
            }
        }, 10L, 10L);
    }

    private synchronized void stopQueueDrainer() {
        if (queueDrainTask != null) {
            try { queueDrainTask.cancel(); } catch (Throwable ignored) {}
            queueDrainTask = null;
        }
        // Pending tasks are discarded, so anything queued but not yet run before a stop or restart
        // is never sent.
        discordQueue.clear();
    }

    /**
     * Trace: the first failure moves the counter from 0 to 1 and schedules a retry; the fifth
     * moves it from 4 to 5 and still schedules; the sixth sees 5 and only logs. That gives five
     * retries after the first attempt. Nothing is scheduled when discord.enabled is false.
     */
    private synchronized void scheduleRetry(String reason) {
        if (!plugin.getConfig().getBoolean("discord.enabled", false)) return;
        if (failedStartAttempts >= 5) {
            plugin.getLogger().warning("Discord disabled after 5 failed attempts. Use /mel reload to retry.");
            return;
        }
        failedStartAttempts++;
        plugin.getLogger().warning("Discord connection failed: " + reason + ". Retrying in 30s.");
        // Cancels any earlier pending retry so only one restart is ever waiting.
        if (retryTask != null) {
            try { retryTask.cancel(); } catch (Throwable ignored) {}
        }
        // 600 ticks is 30 seconds at 20 TPS. The field is cleared before start() runs so the
        // stop() inside start() does not try to cancel this same running task.
        retryTask = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            retryTask = null;
            start();
        }, 600L);
    }

    /**
     * Reads the newer discord.channels.modlog key first, then the older modlog-channel-id key;
     * returns 0 when neither is set.
     */
    private long legacyModlogId() {
        long id = plugin.getConfig().getLong("discord.channels.modlog", 0L);
        if (id == 0L) {
            id = plugin.getConfig().getLong("discord.channels.modlog-channel-id", 0L);
        }
        return id;
    }

    /**
     * Resolution order is logs.<type>, then logs.server for maintenance only, then the legacy
     * modlog id. Example: " Maintenance " becomes "maintenance"; with logs.maintenance at 0 and
     * logs.server at 123 it returns 123. Any other type with no channel of its own, such as joins,
     * also lands in the modlog channel when that is set.
     */
    private long logChannelId(String type) {
        if (type == null || type.isBlank()) {
            return 0L;
        }
        String key = type.trim().toLowerCase(Locale.ROOT);
        long id = plugin.getConfig().getLong("discord.channels.logs." + key, 0L);
        if (id > 0L) {
            return id;
        }
        if ("maintenance".equals(key)) {
            long server = plugin.getConfig().getLong("discord.channels.logs.server", 0L);
            if (server > 0L) {
                return server;
            }
        }
        return legacyModlogId();
    }

    /**
     * Tries three keys from newest to oldest and returns 0 when none is set.
     */
    private long chatChannelId() {
        long id = plugin.getConfig().getLong("discord.channels.chat", 0L);
        if (id == 0L) {
            id = plugin.getConfig().getLong("discord.channels.chat-channel-id", 0L);
        }
        if (id == 0L) {
            id = plugin.getConfig().getLong("discord.chat-channel-id", 0L);
        }
        return id;
    }

    /**
     * Returns null when stopped, when the id is unset or not positive, or when JDA's cache holds
     * no text channel with that id.
     */
    private TextChannel getLogChannel(String type) {
        JDA current = jda;
        if (current == null) {
            return null;
        }
        long id = logChannelId(type);
        if (id <= 0L) {
            return null;
        }
        return current.getTextChannelById(id);
    }

    private TextChannel getChatChannel() {
        JDA current = jda;
        if (current == null) {
            return null;
        }
        long id = chatChannelId();
        if (id <= 0L) {
            return null;
        }
        return current.getTextChannelById(id);
    }

    /**
     * Set.add returns false for a type already recorded, so each type warns at most once. The type
     * is recorded even when the message is blank.
     */
    private void warnMissingLogChannel(String type, String fallbackMessage) {
        String key = type == null ? "unknown" : type.toLowerCase(Locale.ROOT);
        if (!warnedMissingLogChannels.add(key)) {
            return;
        }
        if (fallbackMessage != null && !fallbackMessage.isBlank()) {
            plugin.getLogger().warning(fallbackMessage);
        }
    }

    /**
     * The embed is built on the caller's thread, but the channel is looked up only when the
     * drainer runs the task. queue() sends asynchronously and routes failures to the logger
     * instead of throwing.
     */
    private void sendLogEmbed(String type, MessageEmbed embed, String missingWarn) {
        if (embed == null || !isReady()) {
            return;
        }
        enqueue(() -> {
            TextChannel ch = getLogChannel(type);
            if (ch == null) {
                warnMissingLogChannel(type, missingWarn);
                return;
            }
            ch.sendMessageEmbeds(embed).queue(
                    null,
                    ex -> plugin.getLogger().warning("Failed to send Discord " + type + " log: " + ex.getMessage())
            );
        });
    }

    /**
     * Defaults to false, so chat relay and chat status messages go out as plain text unless
     * enabled.
     */
    private boolean useChatEmbeds() {
        return plugin.getConfig().getBoolean("discord.chat-relay.use-embeds", false);
    }

    /**
     * Blank content is skipped. A missing chat channel is reported once per session through
     * warnedMissingChat.
     */
    private void sendChatPlain(String content) {
        if (content == null || content.isBlank() || !isReady()) {
            return;
        }
        enqueue(() -> {
            TextChannel ch = getChatChannel();
            if (ch == null) {
                if (!warnedMissingChat) {
                    warnedMissingChat = true;
                    plugin.getLogger().warning("Discord chat relay is enabled but no chat channel is set (discord.channels.chat).");
                }
                return;
            }
            ch.sendMessage(content).queue(
                    null,
                    ex -> plugin.getLogger().warning("Failed to send Discord chat message: " + ex.getMessage())
            );
        });
    }

    /**
     * Embed counterpart of sendChatPlain, sharing the same once-only missing-channel warning.
     */
    private void sendChatEmbed(MessageEmbed embed) {
        if (embed == null || !isReady()) {
            return;
        }
        enqueue(() -> {
            TextChannel ch = getChatChannel();
            if (ch == null) {
                if (!warnedMissingChat) {
                    warnedMissingChat = true;
                    plugin.getLogger().warning("Discord chat relay is enabled but no chat channel is set (discord.channels.chat).");
                }
                return;
            }
            ch.sendMessageEmbeds(embed).queue(
                    null,
                    ex -> plugin.getLogger().warning("Failed to send Discord chat embed: " + ex.getMessage())
            );
        });
    }

    /**
     * Always stops the current session first, so a reload or a retry replaces it; returns quietly
     * after that when Discord is disabled.
     */
    public synchronized void start() {
        stop();
        if (!plugin.getConfig().getBoolean("discord.enabled", false)) return;

        final String token = plugin.getConfig().getString("discord.bot-token", "");
        if (token == null || token.isBlank()) {
            plugin.getLogger().warning("Discord enabled but discord.bot-token is missing.");
            return;
        }

        // Clears the warning memory so the new session reports missing channels again.
        warnedMissingChat = false;
        warnedMissingLogChannels.clear();

        // Only the moderation channel is checked up front; logChannelId already includes the
        // legacy modlog fallback.
        if (logChannelId("moderation") == 0L) {
            plugin.getLogger().warning("Discord enabled but no moderation log channel is set (discord.channels.logs.moderation or legacy discord.channels.modlog-channel-id). Moderation logs will not be sent.");
        }

        try {
            // These two intents are added to createDefault's defaults. MESSAGE_CONTENT is a
            // privileged intent that must also be enabled for the bot on Discord's side.
            EnumSet<GatewayIntent> intents = EnumSet.noneOf(GatewayIntent.class);
            intents.add(GatewayIntent.GUILD_MESSAGES);
            intents.add(GatewayIntent.MESSAGE_CONTENT);

            // Unneeded caches are disabled and members are not cached at all, which keeps memory
            // low. The economyListener field is assigned while this expression is evaluated,
            // before build() can fail.
            JDABuilder builder = JDABuilder.createDefault(token)
                    .disableCache(CacheFlag.VOICE_STATE,
                            CacheFlag.EMOJI,
                            CacheFlag.STICKER,
                            CacheFlag.SCHEDULED_EVENTS)
                    .setMemberCachePolicy(MemberCachePolicy.NONE)
                    .addEventListeners(
                            new DiscordSlashCommandsListener(plugin),
                            new DiscordChatRelayListener(plugin),
                            economyListener = new DiscordEconomyListener(plugin)
                    );

            if (!intents.isEmpty()) {
                builder.enableIntents(intents);
            }

            // discord.api-url (empty: Discord itself): REST there, and the gateway its GET gateway names (JDA would dial Discord's).
            String apiUrl = plugin.getConfig().getString("discord.api-url", "");
            if (apiUrl != null && !apiUrl.isBlank()) {
                builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl)).setSessionController(new ConcurrentSessionController() {
                    @Override
                    public String getGateway() {
                        try (java.io.InputStream in = java.net.URI.create(apiUrl.replaceAll("/+$", "") + "/gateway").toURL().openStream()) {
                            return DataObject.fromJson(in).getString("url");
                        } catch (java.io.IOException e) {
                            throw new java.io.UncheckedIOException(e);
                        }
                    }
                });
            }

            // build() returns before login finishes; readiness is awaited separately in
            // finishStartupAsync.
            jda = builder.build();

            // The drainer starts now but holds tasks until the status reaches CONNECTED. The rest
            // of startup runs on an async thread because awaitReady blocks.
            startQueueDrainer();
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::finishStartupAsync);
            plugin.getLogger().info("Discord bridge starting...");
        } catch (Throwable t) {
            plugin.getLogger().warning("Failed to start Discord bridge: " + t.getMessage());
            try {
                if (jda != null) jda.shutdownNow();
            } catch (Throwable ignored) {}
            jda = null;
            stopQueueDrainer();
            scheduleRetry(t.getMessage() == null ? "unknown error" : t.getMessage());
        }
    }

    /**
     * Works on a snapshot of jda so a concurrent restart cannot swap the client in the middle of
     * the wait.
     */
    private void finishStartupAsync() {
        JDA current = jda;
        if (current == null) {
            return;
        }

        try {
            current.awaitReady();
            // Reset only after full readiness, so the five-retry cap counts consecutive failures.
            failedStartAttempts = 0;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and gives up without scheduling a retry.
            Thread.currentThread().interrupt();
            return;
        } catch (Throwable t) {
            if (jda != current) return; // stopped or restarted while waiting: nothing to retry
            plugin.getLogger().warning("Discord bridge failed to become ready: " + t.getMessage());
            scheduleRetry(t.getMessage() == null ? "awaitReady failure" : t.getMessage());
            return;
        }

        // Each follow-up step has its own try, so a failure in one, such as command sync, does not
        // skip the later steps.
        try {
            syncGuildCommands();
        } catch (Throwable t) {
            plugin.getLogger().warning("Failed to sync Discord slash commands: " + t.getMessage());
        }

        try {
            startPresenceTask();
        } catch (Throwable t) {
            plugin.getLogger().warning("Failed to start Discord presence updater: " + t.getMessage());
        }

        try {
            // Runs when either toggle is on; sendServerStatus then checks each toggle again for
            // its own destination.
            if (plugin.getConfig().getBoolean("discord.events.server-status", true) || plugin.getConfig().getBoolean("discord.chat-relay.server-status", true)) {
                sendServerStatus(true);
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("Failed to send Discord startup status: " + t.getMessage());
        }

        plugin.getLogger().info("Discord bridge started.");
    }

    /**
     * Amounts for pay and request are STRING options so decimals like 25.50 can be entered, while
     * mute minutes and the buy multiplier are INTEGER options.
     */
    private java.util.List<CommandData> desiredGuildCommands() {
        java.util.List<CommandData> commands = new ArrayList<>();

        commands.add(Commands.slash("ban", "Ban a player")
                .addOption(OptionType.STRING, "player", "Minecraft username", true)
                .addOption(OptionType.STRING, "reason", "Reason (optional)", false));

        commands.add(Commands.slash("tempban", "Temp-ban a player")
                .addOption(OptionType.STRING, "player", "Minecraft username", true)
                .addOption(OptionType.STRING, "duration", "Duration like 30m / 12h / 7d", true)
                .addOption(OptionType.STRING, "reason", "Reason (optional)", false));

        commands.add(Commands.slash("unban", "Unban a player")
                .addOption(OptionType.STRING, "player", "Minecraft username", true));

        commands.add(Commands.slash("kick", "Kick a player")
                .addOption(OptionType.STRING, "player", "Minecraft username", true)
                .addOption(OptionType.STRING, "reason", "Reason (optional)", false));

        commands.add(Commands.slash("mute", "Mute a player")
                .addOption(OptionType.STRING, "player", "Minecraft username", true)
                .addOption(OptionType.INTEGER, "minutes", "Mute duration in minutes (optional)", false)
                .addOption(OptionType.STRING, "reason", "Reason (optional)", false));

        commands.add(Commands.slash("unmute", "Unmute a player")
                .addOption(OptionType.STRING, "player", "Minecraft username", true));

        commands.add(Commands.slash("say", "Broadcast a message in-game")
                .addOption(OptionType.STRING, "message", "Message to broadcast", true));

        commands.add(Commands.slash("tps", "Show server TPS + online"));

        commands.add(Commands.slash("link", "Start linking your Discord to a Minecraft account")
                .addOption(OptionType.STRING, "minecraft_username", "Your Minecraft username", true));

        commands.add(Commands.slash("balance", "Check your linked Minecraft balance"));

        commands.add(Commands.slash("pay", "Pay another Minecraft player from Discord")
                .addOption(OptionType.STRING, "player", "Target Minecraft username", true)
                .addOption(OptionType.STRING, "amount", "Amount like 25 or 25.50", true));

        commands.add(Commands.slash("request", "Request money from another linked player")
                .addOption(OptionType.STRING, "player", "Target Minecraft username", true)
                .addOption(OptionType.STRING, "amount", "Amount like 25 or 25.50", true)
                .addOption(OptionType.STRING, "note", "Optional request note", false));

        commands.add(Commands.slash("shop", "View the configured shop catalog"));

        commands.add(Commands.slash("buy", "Buy a shop item and queue delivery to Minecraft")
                .addOption(OptionType.STRING, "item", "Shop item key", true)
                .addOption(OptionType.INTEGER, "amount", "Multiplier of the shop stack amount", false));

        commands.add(Commands.slash("whois", "Look up a Minecraft player from Discord")
                .addOption(OptionType.STRING, "minecraft_username", "Minecraft username", true));

        return commands;
    }

    /**
     * Registers guild commands only; with no guild id configured nothing is registered. Uses
     * blocking complete() calls, which is acceptable because it runs on the async startup thread.
     */
    private void syncGuildCommands() {
        long guildId = plugin.getConfig().getLong("discord.guild-id", 0L);
        if (guildId == 0L || jda == null) {
            return;
        }

        // Reads from JDA's guild cache, which is filled once awaitReady has returned.
        Guild guild = jda.getGuildById(guildId);
        if (guild == null) {
            plugin.getLogger().warning("Discord guild-id is set but the bot cannot see that guild.");
            return;
        }

        // Remove existing registrations of our commands before re-registering them.
        try {
            // Deletion failures are ignored, both per command and for the listing itself, so
            // registration below still runs.
            guild.retrieveCommands().complete().forEach(existing -> {
                if (!SUPPORTED_SLASH_COMMANDS.contains(existing.getName().toLowerCase(Locale.ROOT))) {
                    return;
                }
                try {
                    existing.delete().complete();
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}

        // updateCommands sets the guild's complete command list to the given commands.
        guild.updateCommands().addCommands(desiredGuildCommands()).complete();
    }

    /**
     * Stops any earlier presence task first, so at most one runs; nothing starts while jda is
     * null.
     */
    private synchronized void startPresenceTask() {
        stopPresenceTask();
        if (jda == null) {
            return;
        }
        presenceTask = new BukkitPresenceTask(plugin, this);
        presenceTask.start();
    }

    /**
     * Used only from stop(): it bypasses the queue, which is about to be cleared, and blocks on
     * complete() until Discord answers or fails. No missing-channel warning is logged.
     */
    private void sendLogEmbedDirect(String type, MessageEmbed embed) {
        if (embed == null || jda == null) {
            return;
        }
        TextChannel ch = getLogChannel(type);
        if (ch == null) {
            return;
        }
        try {
            ch.sendMessageEmbeds(embed).complete();
        } catch (Throwable ex) {
            plugin.getLogger().warning("Failed to send Discord " + type + " log during shutdown: " + ex.getMessage());
        }
    }

    /**
     * Blocking counterpart of sendChatPlain for shutdown; it returns silently when the channel is
     * missing.
     */
    private void sendChatPlainDirect(String content) {
        if (content == null || content.isBlank() || jda == null) {
            return;
        }
        TextChannel ch = getChatChannel();
        if (ch == null) {
            return;
        }
        try {
            ch.sendMessage(content).complete();
        } catch (Throwable ex) {
            plugin.getLogger().warning("Failed to send Discord chat message during shutdown: " + ex.getMessage());
        }
    }

    /**
     * Blocking counterpart of sendChatEmbed for shutdown, with the same silent return on a missing
     * channel.
     */
    private void sendChatEmbedDirect(MessageEmbed embed) {
        if (embed == null || jda == null) {
            return;
        }
        TextChannel ch = getChatChannel();
        if (ch == null) {
            return;
        }
        try {
            ch.sendMessageEmbeds(embed).complete();
        } catch (Throwable ex) {
            plugin.getLogger().warning("Failed to send Discord chat embed during shutdown: " + ex.getMessage());
        }
    }

    /**
     * Mirrors sendServerStatus with the same two toggles but sends synchronously, so the offline
     * message goes out before the client shuts down.
     */
    private void sendServerStatusDirect(boolean online) {
        if (jda == null) return;
        if (plugin.getConfig().getBoolean("discord.events.server-status", true)) {
            sendLogEmbedDirect("server", DiscordEmbeds.serverStatus(plugin, online));
        }
        if (plugin.getConfig().getBoolean("discord.chat-relay.server-status", true)) {
            if (useChatEmbeds()) {
                sendChatEmbedDirect(DiscordEmbeds.serverStatus(plugin, online));
            } else {
                sendChatPlainDirect(DiscordEmbeds.serverStatusPlain(plugin, online));
            }
        }
    }

    private synchronized void stopPresenceTask() {
        if (presenceTask != null) {
            try {
                presenceTask.stop();
            } catch (Throwable ignored) {}
            presenceTask = null;
        }
    }

    /**
     * Order matters: the offline status must be sent while jda is still set, because the Direct
     * senders return when it is null. After that the queue is cleared, jda is nulled so new sends
     * are dropped, and the client is shut down last.
     */
    public synchronized void stop() {
        stopPresenceTask();
        if (retryTask != null) {
            try { retryTask.cancel(); } catch (Throwable ignored) {}
            retryTask = null;
        }
        JDA current = jda;
        if (current == null) {
            stopQueueDrainer();
            return;
        }

        try {
            if (plugin.getConfig().getBoolean("discord.events.server-status", true) || plugin.getConfig().getBoolean("discord.chat-relay.server-status", true)) {
                sendServerStatusDirect(false);
            }
        } catch (Throwable ignored) {}

        stopQueueDrainer();
        // From here on every public sender returns early.
        jda = null;
        try {
            current.shutdownNow();
        } catch (Throwable ignored) {}
    }

    /**
     * The server log channel and the chat relay have independent toggles, and the embed is built
     * separately for each destination.
     */
    public void sendServerStatus(boolean online) {
        if (jda == null) return;
        if (plugin.getConfig().getBoolean("discord.events.server-status", true)) {
            sendLogEmbed("server", DiscordEmbeds.serverStatus(plugin, online), "Discord server-status logging enabled but no server log channel is set (discord.channels.logs.server).");
        }
        if (plugin.getConfig().getBoolean("discord.chat-relay.server-status", true)) {
            if (useChatEmbeds()) {
                sendChatEmbed(DiscordEmbeds.serverStatus(plugin, online));
            } else {
                sendChatPlain(DiscordEmbeds.serverStatusPlain(plugin, online));
            }
        }
    }

    /**
     * True as soon as start() has built a client, before login completes; isReady below returns
     * the same value.
     */
    public boolean isEnabled() {
        return jda != null;
    }

    /**
     * Tasks enqueued while this is true but the client is still connecting wait in the drainer
     * until CONNECTED.
     */
    public boolean isReady() {
        return jda != null;
    }

    /**
     * May return null while stopped; jda() at the end of the class returns the same field.
     */
    public JDA getJda() {
        return jda;
    }

    /**
     * Each event sender checks jda, then its discord.events toggle (default true), then passes a
     * type name that logChannelId resolves to a channel.
     */
    public void sendJoin(Player p) {
        if (jda == null || p == null) {
            return;
        }
        if (!plugin.getConfig().getBoolean("discord.events.joins", true)) {
            return;
        }
        sendLogEmbed("joins", DiscordEmbeds.playerJoin(plugin, p), "Discord join logging enabled but no joins channel is set (discord.channels.logs.joins).");
    }

    public void sendQuit(Player p) {
        if (jda == null || p == null) {
            return;
        }
        if (!plugin.getConfig().getBoolean("discord.events.leaves", true)) {
            return;
        }
        sendLogEmbed("leaves", DiscordEmbeds.playerQuit(plugin, p), "Discord leave logging enabled but no leaves channel is set (discord.channels.logs.leaves).");
    }

    /**
     * Shared by the moderation, lock and unlock senders, so all of them obey
     * discord.events.moderation and use the moderation channel.
     */
    public void sendModerationLog(MessageEmbed embed) {
        if (jda == null) {
            return;
        }
        if (!plugin.getConfig().getBoolean("discord.events.moderation", true)) {
            return;
        }
        sendLogEmbed("moderation", embed, "Discord moderation logging enabled but no moderation channel is set (discord.channels.logs.moderation).");
    }

    public void sendModeration(String action, String staff, String target, String reason) {
        sendModerationLog(DiscordEmbeds.moderation(plugin, action, staff, target, reason));
    }

    public void sendLockAnnouncement(String dimension, String until) {
        sendModerationLog(DiscordEmbeds.dimensionLock(plugin, dimension, until));
    }

    public void sendUnlockAnnouncement(String dimension) {
        sendModerationLog(DiscordEmbeds.dimensionUnlock(plugin, dimension));
    }

    /**
     * Uses the "maintenance" type, which falls back to logs.server and then to the modlog channel.
     */
    public void sendMaintenanceAnnouncement(MaintenanceState state, boolean started, boolean automatic) {
        if (jda == null || state == null) {
            return;
        }
        if (!plugin.getConfig().getBoolean("discord.events.maintenance", true)) {
            return;
        }
        sendLogEmbed("maintenance", DiscordEmbeds.maintenance(plugin, state, started, automatic), "Discord maintenance logging enabled but no maintenance/server log channel is set (discord.channels.logs.maintenance).");
    }

    /**
     * Scheduled, cancelled and reminder notices share the maintenance toggle and channel with
     * sendMaintenanceAnnouncement.
     */
    public void sendMaintenanceScheduleAnnouncement(PendingMaintenance pending, boolean cancelled, boolean reminder, long secondsUntilStart) {
        if (jda == null || pending == null) {
            return;
        }
        if (!plugin.getConfig().getBoolean("discord.events.maintenance", true)) {
            return;
        }
        sendLogEmbed("maintenance", DiscordEmbeds.maintenanceScheduled(plugin, pending, cancelled, reminder, secondsUntilStart), "Discord maintenance logging enabled but no maintenance/server log channel is set (discord.channels.logs.maintenance).");
    }

    /**
     * Achievements go to the moderation channel but are governed only by
     * discord.events.achievements, not by the moderation toggle.
     */
    public void sendAchievement(Player p, String title) {
        if (jda == null || p == null) {
            return;
        }
        if (!plugin.getConfig().getBoolean("discord.events.achievements", true)) {
            return;
        }
        sendLogEmbed("moderation", DiscordEmbeds.achievement(plugin, p, title), "Discord achievement logging enabled but no moderation log channel is set (discord.channels.logs.moderation).");
    }

    /**
     * Controlled by discord.chat-relay.enabled (default true). Exceptions while building the
     * message are swallowed so they never reach the caller.
     */
    public void sendMinecraftChat(Player p, String message) {
        if (jda == null || p == null) {
            return;
        }
        if (!plugin.getConfig().getBoolean("discord.chat-relay.enabled", true)) {
            return;
        }
        try {
            if (useChatEmbeds()) {
                sendChatEmbed(DiscordEmbeds.chatRelay(plugin, p, message));
            } else {
                sendChatPlain(DiscordEmbeds.minecraftChatPlain(plugin, p, message));
            }
        } catch (Throwable ignored) {}
    }

    public void sendCommand(Player p, String command) {
        if (jda == null || p == null) {
            return;
        }
        if (!plugin.getConfig().getBoolean("discord.events.commands", true)) {
            return;
        }
        sendLogEmbed("commands", DiscordEmbeds.command(plugin, p, command), "Discord command logging enabled but no commands channel is set (discord.channels.logs.commands).");
    }

    public void sendDeath(Player p, String world, int x, int y, int z) {
        if (jda == null || p == null) {
            return;
        }
        if (!plugin.getConfig().getBoolean("discord.events.deaths", true)) {
            return;
        }
        sendLogEmbed("deaths", DiscordEmbeds.death(plugin, p, world, x, y, z), "Discord death logging enabled but no deaths channel is set (discord.channels.logs.deaths).");
    }

    /**
     * Does nothing until start() has created the economy listener.
     */
    public void sendLinkDm(long discordId, String minecraftName) {
        DiscordEconomyListener listener = economyListener;
        if (listener != null) {
            listener.sendLinkDm(discordId, minecraftName);
        }
    }

    public void sendPaymentRequestDm(long discordId, String requesterName, String amount, String note, String requestId) {
        DiscordEconomyListener listener = economyListener;
        if (listener != null) {
            listener.sendPaymentRequestDm(discordId, requesterName, amount, note, requestId);
        }
    }

    /**
     * Trace with the default threshold of 5000 cents: a total of 4999 sends nothing and 5000 sends
     * a DM. A Discord id of 0 or less means the player is unlinked. The sale text is captured at
     * call time, while the user lookup blocks inside the drainer and any failure there is dropped
     * silently.
     */
    public void sendShopReceipt(java.util.UUID playerUuid, boolean isBuy, String itemName, int qty, long unitCents, long totalCents, long newBalanceCents) {
        if (!isReady() || playerUuid == null) return;
        if (!plugin.getConfig().getBoolean("discord.economy.dm-receipts", true)) return;
        long threshold = plugin.getConfig().getLong("discord.economy.dm-threshold-cents", 5000L);
        if (totalCents < threshold) return;
        long discordId = plugin.getDataStore().getDiscordId(playerUuid);
        if (discordId <= 0L || jda == null) return;
        String saleApplied = plugin.getEconomy().hasActiveSales() ? plugin.getEconomy().activeSaleNamesJoined() : "None";
        enqueue(() -> {
            try {
                net.dv8tion.jda.api.entities.User user = jda.retrieveUserById(discordId).complete();
                if (user == null) return;
                user.openPrivateChannel().queue(pc -> {
                    MessageEmbed emb = DiscordEmbeds.shopReceipt(plugin, isBuy, itemName, qty, unitCents, totalCents, newBalanceCents, saleApplied);
                    pc.sendMessageEmbeds(emb).queue(null, ignored -> {});
                }, ignored -> {});
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Same value as getJda(); null while stopped.
     */
    public JDA jda() {
        return jda;
    }
}
