/*
 * Claims the labels shopset and shophistory and forwards matching commands and tab completions to
 * the delegate handler.
 */
package com.quavora.megaessentials.commands.handlers;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.commands.ExtraCommandHandler;

public final class ShopCmds extends DelegatingExtraHandler {
    public ShopCmds(MegaEssentialsLite plugin, ExtraCommandHandler delegate) {
        super(plugin, delegate, "shopset", "shophistory");
    }
}
