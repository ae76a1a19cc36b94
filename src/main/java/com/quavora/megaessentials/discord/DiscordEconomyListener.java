/*
 * Handles the Discord side of account linking and payment requests. A "!link <name>" message
 * creates a link request through EconomyService. sendLinkDm later DMs a button that opens a code
 * modal, and the submitted 6-digit code is checked by verifyLinkCode. sendPaymentRequestDm DMs
 * Accept and Deny buttons whose IDs end with the request ID, and onButtonInteraction strips that
 * prefix and passes the ID to handlePaymentDecision. These component and modal ID strings are the
 * only link between senders and handlers, so both sides must use the same values.
 */
package com.quavora.megaessentials.discord;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.economy.EconomyService;

import java.util.Locale;
import java.util.function.Consumer;

import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.components.label.Label;
import net.dv8tion.jda.api.components.textinput.TextInput;
import net.dv8tion.jda.api.components.textinput.TextInputStyle;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.modals.Modal;

import org.jetbrains.annotations.NotNull;

public final class DiscordEconomyListener extends ListenerAdapter {
    private final MegaEssentialsLite plugin;

    public DiscordEconomyListener(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onMessageReceived(@NotNull MessageReceivedEvent event) {
        // No guild check is made, so the command is answered in server channels and in DMs alike.
        if (!plugin.getConfig().getBoolean("discord.enabled", false)) return;
        if (event.getAuthor().isBot() || event.getAuthor().isSystem()) return;
        String raw = event.getMessage().getContentRaw();
        if (raw == null) return;
        raw = raw.trim();
        // Splitting into at most two parts keeps the whole remainder as the name. "!link   Steve"
        // gives ["!link", "Steve"], while a bare "!link" gives one element and gets the usage
        // reply.
        String[] split = raw.split("\\s+", 2);
        // The command word is matched case-insensitively, so "!LINK" also works.
        if (!split[0].toLowerCase(Locale.ROOT).equals("!link")) return;
        if (split.length < 2 || split[1].isBlank()) {
            event.getChannel().sendMessage("Usage: `!link <minecraft_username>`").queue();
            return;
        }

        EconomyService economy = plugin.getEconomy();
        // The global name can be null for users who have not set one. Outside a guild there is no
        // Member, so the username stands in as the display name.
        economy.createLinkRequest(
                event.getAuthor().getIdLong(),
                event.getAuthor().getName(),
                event.getAuthor().getGlobalName(),
                event.getMember() == null ? event.getAuthor().getName() : event.getMember().getEffectiveName(),
                split[1].trim()
        );
        event.getChannel().sendMessage("Link request created for **" + split[1].trim() + "**. Now join Minecraft and run `/link " + event.getAuthor().getName() + "`. You'll receive a DM from the bot to finish linking.").queue();
    }

    @Override
    public void onButtonInteraction(@NotNull ButtonInteractionEvent event) {
        String id = event.getComponentId();
        if (id.equals("megaeco:link:openmodal")) {
            // Discord enforces exactly six characters in the client, but verifyLinkCode still does
            // the real check.
            TextInput code = TextInput.create("code", TextInputStyle.SHORT)
                    .setRequired(true)
                    .setRequiredRange(6, 6)
                    .setPlaceholder("123456")
                    .build();
            Modal modal = Modal.create("megaeco:link:submit", "Complete Account Link")
                    .addComponents(Label.of("6-digit code", code))
                    .build();
            event.replyModal(modal).queue();
            return;
        }
        if (id.startsWith("megaeco:req:accept:")) {
            String requestId = id.substring("megaeco:req:accept:".length());
            handlePaymentDecision(event, requestId, true);
            return;
        }
        if (id.startsWith("megaeco:req:deny:")) {
            String requestId = id.substring("megaeco:req:deny:".length());
            handlePaymentDecision(event, requestId, false);
        }
    }

    @Override
    public void onModalInteraction(@NotNull ModalInteractionEvent event) {
        if (!event.getModalId().equals("megaeco:link:submit")) return;
        // A missing field becomes an empty string rather than a null passed to verifyLinkCode.
        String code = event.getValue("code") == null ? "" : event.getValue("code").getAsString().trim();
        EconomyService.LinkResult result = plugin.getEconomy().verifyLinkCode(event.getUser().getIdLong(), code);
        if (!result.success()) {
            event.replyEmbeds(Embeds.error("Link failed", result.message())).setEphemeral(true).queue();
            return;
        }
        event.replyEmbeds(Embeds.success("Accounts linked", "Your Discord is now linked to **" + result.minecraftName() + "**." )).setEphemeral(true).queue();
    }

    private void handlePaymentDecision(ButtonInteractionEvent event, String requestId, boolean accept) {
        EconomyService economy = plugin.getEconomy();
        EconomyService.PaymentRequest request = economy.getPaymentRequest(requestId);
        if (request == null) {
            event.replyEmbeds(Embeds.error("Request expired", "That payment request is no longer active.")).setEphemeral(true).queue();
            return;
        }
        // Request IDs travel inside button IDs, so this check stops anyone other than the
        // request's target from acting on it.
        if (request.targetDiscordId() != event.getUser().getIdLong()) {
            event.replyEmbeds(Embeds.error("Wrong account", "That request isn't for your Discord account.")).setEphemeral(true).queue();
            return;
        }
        if (!accept) {
            // Denying removes the request before replying, so a later click on either button gets
            // the expired reply.
            economy.removePaymentRequest(requestId);
            event.replyEmbeds(Embeds.info("Request denied", "You denied the payment request.")).setEphemeral(true).queue();
            notifyRequester(request.requesterDiscordId(), Embeds.info("Payment request denied", request.targetName() + " denied your request for " + economy.formatCents(request.amountCents()) + "."));
            return;
        }

        // Money moves from the target, who clicked, to the requester.
        boolean ok = economy.transfer(request.targetUuid(), request.targetName(), request.requesterUuid(), request.requesterName(), request.amountCents(), "Discord request", request.note());
        // Any false result is reported as insufficient funds. The request stays in place, so the
        // target can try again.
        if (!ok) {
            event.replyEmbeds(Embeds.error("Payment failed", "You don't have enough money to complete this request.")).setEphemeral(true).queue();
            return;
        }
        // The request is removed only after a successful transfer, so a later Accept click finds
        // no request and cannot pay twice.
        economy.removePaymentRequest(requestId);
        event.replyEmbeds(Embeds.success("Payment sent", "You sent " + economy.formatCents(request.amountCents()) + " to **" + request.requesterName() + "**." )).setEphemeral(true).queue();
        notifyRequester(request.requesterDiscordId(), Embeds.success("Request paid", request.targetName() + " sent you " + economy.formatCents(request.amountCents()) + "."));
    }

    /**
     * Failures to open the DM and to send it are both logged with the Discord ID. The other DM
     * senders ignore a failure to open the DM.
     */
    public void sendLinkDm(long discordId, String minecraftName) {
        withUser(discordId, user -> user.openPrivateChannel().queue(dm ->
                dm.sendMessageEmbeds(Embeds.info("Finish linking", "A link code was generated for **" + minecraftName + "**. Click the button below and enter the 6-digit code shown to you in-game."))
                        .addComponents(ActionRow.of(Button.primary("megaeco:link:openmodal", "Enter 6-digit code")))
                        .queue(null, t -> plugin.getLogger().warning("Could not DM the link button to Discord user " + discordId + ": " + t.getMessage())),
                t -> plugin.getLogger().warning("Could not open a DM with Discord user " + discordId + ": " + t.getMessage())));
    }

    public void sendPaymentRequestDm(long discordId, String requesterName, String amount, String note, String requestId) {
        // With a note "rent", the description ends "from you." followed by a new line holding the
        // bold Note label and "rent".
        String desc = requesterName + " requested **" + amount + "** from you." + (note == null || note.isBlank() ? "" : "\n**Note:** " + note);
        withUser(discordId, user -> user.openPrivateChannel().queue(dm ->
                dm.sendMessageEmbeds(Embeds.info("Payment request", desc))
                        .addComponents(ActionRow.of(
                                Button.success("megaeco:req:accept:" + requestId, "Accept and pay"),
                                Button.danger("megaeco:req:deny:" + requestId, "Deny")
                        )).queue(), ignored -> {}));
    }

    private void notifyRequester(long discordId, MessageEmbed embed) {
        // Notifications are best effort, and a failure to open the DM is dropped.
        withUser(discordId, user -> user.openPrivateChannel().queue(dm -> dm.sendMessageEmbeds(embed).queue(), ignored -> {}));
    }

    private void withUser(long discordId, Consumer<User> consumer) {
        // Without a bridge or JDA instance, every DM quietly does nothing.
        if (plugin.getDiscordBridge() == null || plugin.getDiscordBridge().getJda() == null) return;
        // The cache is tried first to avoid a REST call.
        User cached = plugin.getDiscordBridge().getJda().getUserById(discordId);
        if (cached != null) {
            consumer.accept(cached);
            return;
        }
        // On a cache miss the user is fetched, the consumer runs asynchronously, and failures such
        // as unknown IDs are dropped.
        plugin.getDiscordBridge().getJda().retrieveUserById(discordId).queue(consumer, ignored -> {});
    }
}
