package com.quavora.megaessentials.util;

import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Perms {

    private Perms() {}

    /**
     * Returns true if the sender has ANY of the supplied nodes.
     *
     * Non-players, operators and holders of a wildcard node always pass, as does
     * a call without nodes. Each node is also tried lowercased and, for
     * megaessentials.* nodes, under the megaess. namespace.
     */
    public static boolean hasAny(CommandSender sender, String... nodes) {
        if (sender == null) return false;
        // Any non-player sender, such as the console, is always allowed.
        if (!(sender instanceof Player)) return true;
        if (sender.isOp()) return true;

        if (sender.hasPermission("*")) return true;
        if (sender.hasPermission("megaessentials.*")) return true;
        if (sender.hasPermission("megaess.*")) return true;
        if (nodes == null || nodes.length == 0) return true;

        for (String n : nodes) {
            // Blank entries are skipped, so a list of only blanks returns false, unlike an empty
            // list.
            if (n == null || n.trim().isEmpty()) continue;

            // Exact as provided
            if (sender.hasPermission(n)) return true;

            // Lowercased variant (helps if someone configured custom mixed-case nodes)
            String lower = n.toLowerCase(Locale.ROOT);
            // The extra lookup is skipped when the node is already lowercase.
            if (!lower.equals(n) && sender.hasPermission(lower)) return true;

            // Legacy namespace fallback.
            // If a caller passed "megaessentials.x.y", also check "megaess.x.y".
            if (n.startsWith("megaessentials.")) {
                // For example, megaessentials.home.set is also checked as megaess.home.set.
                String legacy = "megaess." + n.substring("megaessentials.".length());
                if (sender.hasPermission(legacy)) return true;
            }

        }
        return false;
    }
}
