/*
 * Adapts an ExtraCommandHandler to the CommandHandler contract. Each subclass passes a fixed list
 * of labels to the constructor. Each call then lowercases the incoming label and checks it against
 * that set, and only a match forwards the label, sender and args to the delegate.
 */
package com.quavora.megaessentials.commands.handlers;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.commands.ExtraCommandHandler;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.CommandSender;

/**
 * Base adapter that wires the CommandHandler architecture to an existing
 * {@link ExtraCommandHandler}.
 *
 * <p>Each wrapper delegates to {@link ExtraCommandHandler#handle(String, CommandSender, String[])}
 * and its {@link ExtraCommandHandler#tabComplete(String, CommandSender, String[])}.
 */
abstract class DelegatingExtraHandler implements CommandHandler {

    protected final MegaEssentialsLite plugin;
    protected final ExtraCommandHandler delegate;
    private final Set<String> labels;

    protected DelegatingExtraHandler(MegaEssentialsLite plugin, ExtraCommandHandler delegate, String... labels) {
        this.plugin = plugin;
        this.delegate = delegate;

        // Lowercasing with Locale.ROOT keeps matching independent of the server locale. Null and
        // blank entries are dropped, duplicates such as "Warn" and "warn" collapse to one entry,
        // and insertion order is kept.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        if (labels != null) {
            for (String l : labels) {
                if (l == null) continue;
                String lc = l.toLowerCase(Locale.ROOT);
                if (!lc.isBlank()) set.add(lc);
            }
        }
        this.labels = Collections.unmodifiableSet(set);
    }

    @Override
    public Set<String> labels() {
        return labels;
    }

    @Override
    public boolean handle(String label, CommandSender sender, String[] args, MegaEssentialsLite plugin) {
        if (label == null) return false;
        String lc = label.toLowerCase(Locale.ROOT);
        // A label outside this handler's set yields false without reaching the delegate; for
        // example, "Sell" given to ChatCmds returns false.
        if (!labels.contains(lc)) return false;
        return delegate.handle(lc, sender, args);
    }

    @Override
    public List<String> tabComplete(String label, CommandSender sender, String[] args, String currentArg, MegaEssentialsLite plugin) {
        if (label == null) return Collections.emptyList();
        String lc = label.toLowerCase(Locale.ROOT);
        if (!labels.contains(lc)) return Collections.emptyList();
        List<String> out = delegate.tabComplete(lc, sender, args);
        // A null result from the delegate becomes an immutable empty list, so callers never
        // receive null.
        return out == null ? Collections.emptyList() : out;
    }
}
