/*
 * Claims seven labels, including ignore, sudo and spy, and passes each matching command and tab
 * request to the delegate handler.
 */
package com.quavora.megaessentials.commands.handlers;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.commands.ExtraCommandHandler;

public final class ChatCmds extends DelegatingExtraHandler {
    public ChatCmds(MegaEssentialsLite plugin, ExtraCommandHandler delegate) {
        super(plugin, delegate, "ignore", "ignorelist", "msgtoggle", "socialspy", "helpme", "sudo", "spy");
    }
}
