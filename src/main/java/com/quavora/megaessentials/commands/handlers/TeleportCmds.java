/*
 * Claims trade, tppos and tpworld and hands matching commands and tab requests to the delegate
 * with their label lowercased.
 */
package com.quavora.megaessentials.commands.handlers;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.commands.ExtraCommandHandler;

public final class TeleportCmds extends DelegatingExtraHandler {
    public TeleportCmds(MegaEssentialsLite plugin, ExtraCommandHandler delegate) {
        super(plugin, delegate, "trade", "tppos", "tpworld");
    }
}
