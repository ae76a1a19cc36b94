package com.quavora.megaessentials.util;

import com.quavora.megaessentials.commands.CommandRouter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Legacy colour-code and time helpers.
 */
public final class TextUtil {

    private TextUtil() {}

    // '&' codes to '§' codes; null gives "".
    public static String color(String s) {
        return s == null ? "" : ChatColor.translateAlternateColorCodes('&', s);
    }

    // Text with '&' or '§' codes to a component.
    public static Component component(String legacy) {
        return componentFromColored(color(legacy));
    }

    public static Component componentFromColored(String sectionColored) {
        return sectionColored == null ? Component.empty() : LegacyComponentSerializer.legacySection().deserialize(sectionColored);
    }

    public static void actionBar(Player p, String legacy) {
        if (p == null || legacy == null || legacy.isBlank()) return;
        p.sendActionBar(component(legacy));
    }

    // Milliseconds as "1d 2h 3m 4s", zero units left out; "0s" at or below zero: the commands' own format.
    public static String niceTimeLeft(long millis) {
        return CommandRouter.formatTimeLeft(millis);
    }

    public static String strip(String s) {
        return s == null ? "" : s.replaceAll("(?i)\u00A7[0-9A-FK-ORX]", "");
    }

    public static String stripNull(String s) {
        return s == null ? "" : s;
    }
}
