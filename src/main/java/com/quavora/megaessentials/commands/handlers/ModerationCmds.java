/*
 * Claims report, reports, warn, warns, delwarn and freeze, forwarding each matching command and
 * tab request to the delegate with a lowercased label.
 */
package com.quavora.megaessentials.commands.handlers;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.commands.ExtraCommandHandler;

public final class ModerationCmds extends DelegatingExtraHandler {
    public ModerationCmds(MegaEssentialsLite plugin, ExtraCommandHandler delegate) {
        super(plugin, delegate, "report", "reports", "warn", "warns", "delwarn", "freeze");
    }
}
