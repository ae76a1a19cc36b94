/*
 * Claims fifteen labels, from afk to playtime, and forwards each matching command and tab
 * completion request to the delegate with a lowercased label.
 */
package com.quavora.megaessentials.commands.handlers;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.commands.ExtraCommandHandler;

public final class UtilityCmds extends DelegatingExtraHandler {
    public UtilityCmds(MegaEssentialsLite plugin, ExtraCommandHandler delegate) {
        super(plugin, delegate, "afk", "nick", "realname", "ping", "serverstats", "hat", "skull", "itemname", "itemlore", "speed", "invsave", "invload", "invsaves", "seen", "playtime");
    }
}
