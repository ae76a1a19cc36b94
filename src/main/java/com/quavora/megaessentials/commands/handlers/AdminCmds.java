/*
 * Registers the single label ecoadmin and forwards its execution and tab completion to the shared
 * delegate handler.
 */
package com.quavora.megaessentials.commands.handlers;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.commands.ExtraCommandHandler;

public final class AdminCmds extends DelegatingExtraHandler {
    public AdminCmds(MegaEssentialsLite plugin, ExtraCommandHandler delegate) {
        super(plugin, delegate, "ecoadmin");
    }
}
