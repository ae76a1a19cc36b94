/*
 * When a login is refused for a ban, this replaces the kick message with CommandRouter's ban
 * screen. The screen is built from the name ban entry's source, reason, creation time and expiry.
 */
package com.quavora.megaessentials.listeners;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.commands.CommandRouter;
import com.quavora.megaessentials.util.TextUtil;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public final class BannedLoginMessageListener implements Listener {

    private final MegaEssentialsLite plugin;

    public BannedLoginMessageListener(MegaEssentialsLite plugin) { this.plugin = plugin; }

    /**
     * HIGHEST runs after the lower priorities, so the result checked here is their final one.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent e) {
        if (e.getResult() != PlayerLoginEvent.Result.KICK_BANNED) return;
        // show the same ban screen /ban and /tempban kick with
        var entry = Bukkit.getBanList(BanList.Type.NAME).getBanEntry(e.getPlayer().getName());
        // A KICK_BANNED result with no ban entry under the player's name keeps whatever message is
        // already set.
        if (entry == null) return;
        e.kickMessage(TextUtil.component(CommandRouter.buildBanScreen(plugin, entry.getSource(), entry.getReason(),
                entry.getCreated(), entry.getExpiration())));
    }
}
