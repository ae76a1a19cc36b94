package com.quavora.megaessentials.commands.handlers;

import com.quavora.megaessentials.MegaEssentialsLite;

import java.util.List;
import java.util.Set;

import org.bukkit.command.CommandSender;

/**
 * Modular command-handler interface.
 *
 * <p>Each handler serves a set of labels (including aliases) and provides its own tab-complete.
 */
public interface CommandHandler {

    /**
     * Base labels this handler supports. Lowercase recommended.
     * Must include the primary label plus aliases.
     */
    Set<String> labels();

    /**
     * Execute the command.
     *
     * @param label  label used by the player (base label or alias)
     * @param sender command sender
     * @param args   args excluding base label (i.e. /cmd a b -> args=[a,b])
     */
    boolean handle(String label, CommandSender sender, String[] args, MegaEssentialsLite plugin);

    /**
     * Tab-complete for this command.
     *
     * @param label      label used by the player (base label or alias)
     * @param sender     command sender
     * @param args       args excluding base label
     * @param currentArg argument currently being typed
     */
    List<String> tabComplete(String label, CommandSender sender, String[] args, String currentArg, MegaEssentialsLite plugin);
}
