/*
 * Lets name tags use & colour codes on the same terms as nicknames. Colours are allowed when
 * nicks.allow-colors is true in config or the player has the colour permission.
 */
package com.quavora.megaessentials.listeners;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.util.TextUtil;

import io.papermc.paper.event.player.PlayerNameEntityEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class EntityNamingListener implements Listener {

    private final MegaEssentialsLite plugin;

    public EntityNamingListener(MegaEssentialsLite plugin) { this.plugin = plugin; }

    @EventHandler(ignoreCancelled = true)
    public void onNameEntity(PlayerNameEntityEvent e) {
        // name tags take & colours on the same terms as nicknames
        if (e.getName() == null) return;
        if (!plugin.getConfig().getBoolean("nicks.allow-colors", false)
                && !e.getPlayer().hasPermission("megaessentials.nick.colors")) return;
        // The name is flattened to plain text and its & codes are then parsed into a coloured
        // component. For example, a tag typed as "&cRex" names the entity Rex in red.
        e.setName(TextUtil.component(PlainTextComponentSerializer.plainText().serialize(e.getName())));
    }
}
