/*
 * Formats and sends chat text: placeholders are filled in, the configured prefix is added once,
 * and & codes are translated before the text goes to one sender or to everyone online. The plugin
 * handle is static and set by init; until that call, the prefix is treated as absent.
 */
package com.quavora.megaessentials.util;

import com.quavora.megaessentials.MegaEssentialsLite;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public final class Messages {

    private static MegaEssentialsLite plugin;

    private Messages() {}

    public static void init(MegaEssentialsLite pl) {
        plugin = pl;
    }

    public static void send(CommandSender sender, String message, String... placeholders) {
        if (sender == null || message == null) return;
        sender.sendMessage(TextUtil.color(applyPrefix(format(message, placeholders))));
    }

    public static void send(CommandSender sender, List<String> lines, String... placeholders) {
        if (sender == null || lines == null) return;
        for (String line : lines) {
            // Each line gets its own prefix because it is sent as a separate message.
            send(sender, line, placeholders);
        }
    }

    public static void broadcast(String message, String... placeholders) {
        if (message == null) return;
        Bukkit.broadcastMessage(TextUtil.color(applyPrefix(format(message, placeholders))));
    }

    public static String format(String template, String... placeholders) {
        String out = template == null ? "" : template;
        if (placeholders != null) {
            // Placeholders are key and value pairs applied in order, and a trailing key with no
            // value is ignored; for example, format("Hi {name}", "name", "Bob") gives "Hi Bob".
            for (int i = 0; i + 1 < placeholders.length; i += 2) {
                String key = placeholders[i] == null ? "" : placeholders[i];
                String value = placeholders[i + 1] == null ? "" : placeholders[i + 1];
                out = out.replace("{" + key + "}", value);
            }
        }
        // {prefix} is replaced last, after all of the caller's pairs.
        return out.replace("{prefix}", plugin == null ? "" : plugin.getConfig().getString("prefix", ""));
    }

    private static String applyPrefix(String message) {
        if (plugin == null) return message;
        String prefix = plugin.getConfig().getString("prefix", "");
        // A blank message becomes just the prefix, and a message that already starts with the
        // prefix, such as one built from {prefix}, is not prefixed again.
        if (message == null || message.isBlank()) return prefix;
        if (message.startsWith(prefix)) return message;
        return prefix + message;
    }
}
