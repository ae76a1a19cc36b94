/*
 * Stops a player from using a portal into a world whose environment is locked. It sends the lock's
 * deny message and spawns a hologram at the portal the player left from.
 */
package com.quavora.megaessentials.listeners;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.locks.DimensionLockManager;

import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;

public final class DimensionLockListener implements Listener {

    private final MegaEssentialsLite plugin;

    public DimensionLockListener(MegaEssentialsLite plugin) { this.plugin = plugin; }

    /**
     * With ignoreCancelled, portals that another handler already cancelled are not checked again.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent e) {
        World to = e.getTo() == null ? null : e.getTo().getWorld();
        // A portal event with no destination, or no destination world, is left alone.
        if (to == null) return;
        World.Environment env = to.getEnvironment();
        // fetched per event: /mel reload replaces the managers
        DimensionLockManager locks = plugin.getDimensionLocks();
        if (!locks.isLocked(env)) return;
        e.setCancelled(true);
        e.getPlayer().sendMessage(locks.denyMessage(env));
        plugin.getHolograms().spawnPortalHologram(e.getFrom(), env);
    }
}
