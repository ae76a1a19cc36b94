/*
 * Claims sell, baltop, moneytop, richlist and ecohist and forwards matching commands and tab
 * requests, with lowercased labels, to the delegate.
 */
package com.quavora.megaessentials.commands.handlers;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.commands.ExtraCommandHandler;

public final class EconomyCmds extends DelegatingExtraHandler {
    public EconomyCmds(MegaEssentialsLite plugin, ExtraCommandHandler delegate) {
        super(plugin, delegate, "sell", "baltop", "moneytop", "richlist", "ecohist");
    }
}
