/*
 * Writes the /back location kept in RuntimeState.lastLocation to the data store whenever a player
 * teleports or dies.
 */
package com.quavora.megaessentials.listeners;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.state.RuntimeState;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class BackListener implements Listener {

    private final MegaEssentialsLite plugin;

    public BackListener(MegaEssentialsLite plugin) { this.plugin = plugin; }

    // PlayerListener records the /back target first; keep it across relogs.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onTeleport(PlayerTeleportEvent e) { persist(e.getPlayer()); }

    /**
     * Neither handler sets ignoreCancelled, so a cancelled teleport still saves the record that is
     * current at that moment.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) { persist(e.getEntity()); }

    private void persist(Player p) {
        RuntimeState.LocationRecord rec = plugin.getRuntime().lastLocation.get(p.getUniqueId());
        // With no recorded location there is nothing to save, and the stored one is left as it
        // was.
        if (rec == null) return;
        // Store errors are swallowed so a failed save never disturbs the teleport or death event.
        try { plugin.getDataStore().setLastLocation(p.getUniqueId(), rec.location()); } catch (Throwable ignored) {}
    }
}
