/*
 * Static factories for Discord embeds that differ only in colour: info is blue, success green and
 * error red. Each sets the given title and description, and the private constructor keeps the
 * class from being instantiated.
 */
package com.quavora.megaessentials.discord;

import java.awt.Color;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;

public final class Embeds {
    private Embeds() {}

    public static MessageEmbed info(String title, String description) {
        return build(title, description, new Color(52, 152, 219));
    }

    public static MessageEmbed success(String title, String description) {
        return build(title, description, new Color(46, 204, 113));
    }

    public static MessageEmbed error(String title, String description) {
        return build(title, description, new Color(231, 76, 60));
    }

    private static MessageEmbed build(String title, String description, Color color) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle(title);
        eb.setDescription(description);
        eb.setColor(color);
        return eb.build();
    }
}
