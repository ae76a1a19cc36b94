/*
 * Feeds Bukkit events into PvpArenaManager, which holds all arena state; this listener only
 * decides which events to cancel, change or report. Moves and teleports are first checked against
 * the combat-exit rule, and only moves that pass are reported as boundary crossings. Player damage
 * is allowed only when both sides stand inside the arena, and such hits tag combat. An arena death
 * sets a respawn mark that the next respawn event consumes. With build protection on, block,
 * liquid, fire, explosion and hanging-entity events inside the arena are cancelled, filtered or
 * passed to captureOriginalState.
 */
package com.quavora.megaessentials.listeners;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.pvp.PvpArenaManager;
import com.quavora.megaessentials.util.TextUtil;

import java.util.Iterator;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.projectiles.ProjectileSource;

public final class PvpArenaListener implements Listener {
    private final MegaEssentialsLite plugin;
    private final PvpArenaManager arena;

    public PvpArenaListener(MegaEssentialsLite plugin, PvpArenaManager arena) {
        this.plugin = plugin;
        this.arena = arena;
    }

    @EventHandler(ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        arena.syncPlayerState(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        arena.forgetPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Skips everything until the arena is ready, and guards against a null destination.
        if (!arena.isReady() || event.getTo() == null) return;
        // Only moves that change the block coordinate are checked, so turning the head or moving
        // within one block (x 10.2 to 10.8, both block 10) costs nothing.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) return;
        if (arena.shouldBlockArenaExit(event.getPlayer(), event.getFrom(), event.getTo())) {
            // The player goes back to the origin but keeps the new yaw and pitch, so they can
            // still look around while the step is refused; cloning leaves the event's own from
            // location untouched.
            Location snapBack = event.getFrom().clone();
            snapBack.setYaw(event.getTo().getYaw());
            snapBack.setPitch(event.getTo().getPitch());
            event.setTo(snapBack);
            arena.sendCombatExitBlocked(event.getPlayer());
            return;
        }
        // Reached only when the exit is allowed, so a refused move is never reported as a
        // crossing.
        arena.handleBoundaryCross(event.getPlayer(), event.getFrom(), event.getTo());
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (!arena.isReady()) return;
        // A teleport cannot be snapped back like a step, so a blocked exit cancels the whole
        // teleport.
        if (arena.shouldBlockArenaExit(event.getPlayer(), event.getFrom(), event.getTo())) {
            event.setCancelled(true);
            arena.sendCombatExitBlocked(event.getPlayer());
            return;
        }
        arena.handleBoundaryCross(event.getPlayer(), event.getFrom(), event.getTo());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent event) {
        // A null attacker means no player is behind the damage, such as a mob or a projectile
        // fired from a dispenser.
        Player attacker = resolveAttacker(event.getDamager());
        if (attacker == null) {
            // Even without a player attacker, non-player entities inside a protected arena take no
            // damage; player victims are left alone here.
            if (arena.protectArenaBuild() && arena.isReady() && !(event.getEntity() instanceof Player)
                    && arena.isInside(event.getEntity().getLocation())) {
                event.setCancelled(true);
            }
            return;
        }
        // Players also cannot hurt non-player entities inside a protected arena; this check comes
        // before any PvP rule.
        if (arena.protectArenaBuild() && arena.isReady() && !(event.getEntity() instanceof Player)
                && arena.isInside(event.getEntity().getLocation())) {
            event.setCancelled(true);
            return;
        }
        if (!(event.getEntity() instanceof Player victim)) return;
        // If PvP is not restricted to the arena, or the arena is not ready, player-versus-player
        // damage is left unchanged.
        if (!arena.isPvpRestrictedToArena() || !arena.isReady()) return;
        boolean attackerInside = arena.isInside(attacker.getLocation());
        boolean victimInside = arena.isInside(victim.getLocation());
        // Both inside: the hit lands and both players are tagged. Attacker inside and victim
        // outside, or the reverse: it falls through and is cancelled.
        if (attackerInside && victimInside) {
            arena.noteArenaActivity();
            arena.tagCombat(attacker, victim);
            return;
        }
        event.setCancelled(true);
        // Damage is cancelled on every such hit, but the chat and action-bar warning is sent only
        // when registerOutsidePvpWarning returns true, so the manager decides how often it
        // appears.
        if (arena.registerOutsidePvpWarning(attacker)) {
            attacker.sendMessage(TextUtil.color(arena.outsidePvpMessage()));
            TextUtil.actionBar(attacker, arena.outsidePvpMessage());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onArenaDeath(PlayerDeathEvent event) {
        if (!arena.isReady()) return;
        Player player = event.getEntity();
        // Judged by the death location; deaths outside the arena keep normal behaviour.
        if (!arena.isInside(player.getLocation())) return;
        arena.noteArenaActivity();
        arena.clearCombat(player.getUniqueId());
        if (arena.keepInventoryOnArenaDeath()) {
            // Drops are cleared as well, because Bukkit still drops the listed items when
            // keep-inventory is set, which would duplicate them.
            event.setKeepInventory(true);
            event.getDrops().clear();
        }
        // The level is kept and no experience drops on every arena death, whatever the
        // keep-inventory setting.
        event.setKeepLevel(true);
        event.setDroppedExp(0);
        // The mark links this death to the next respawn; onRespawn consumes it, so it applies only
        // once.
        arena.markArenaRespawn(player.getUniqueId());
        String msg = arena.deathMessage();
        if (msg != null && !msg.isBlank()) player.sendMessage(TextUtil.color(msg));
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        if (!arena.consumeArenaRespawn(uuid)) return;
        Location spawn = arena.getSpawnLocation();
        // Without a configured spawn the default respawn point is used, even though the mark has
        // already been consumed.
        if (spawn != null) event.setRespawnLocation(spawn);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!arena.shouldBlockCommands(event.getPlayer(), event.getMessage())) return;
        event.setCancelled(true);
        arena.sendBlockedCommandMessage(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!arena.protectArenaBuild() || !arena.isReady() || !arena.isInside(event.getBlock())) return;
        // Inside a protected arena, a break succeeds only when canEditTemporaryBlock accepts the
        // block; accepted breaks count as activity.
        if (!arena.canEditTemporaryBlock(event.getBlock())) {
            event.setCancelled(true);
            return;
        }
        arena.noteArenaActivity();
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!arena.protectArenaBuild() || !arena.isReady() || !arena.isInside(event.getBlockPlaced())) return;
        // The replaced state is recorded, meaning what stood there before the placement, not the
        // new block.
        arena.captureOriginalState(event.getBlockPlaced(), event.getBlockReplacedState());
        arena.noteArenaActivity();
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        if (!arena.protectArenaBuild() || !arena.isReady()) return;
        // Liquid lands in the block next to the clicked face, so that block, not the clicked one,
        // is checked and recorded.
        Block target = resolveBucketTarget(event);
        if (target == null || !arena.isInside(target)) return;
        arena.captureOriginalState(target);
        arena.noteArenaActivity();
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        if (!arena.protectArenaBuild() || !arena.isReady()) return;
        Block source = event.getBlockClicked();
        if (source == null || !arena.isInside(source)) return;
        // Filling takes liquid out of a block, so it follows the same rule as breaking.
        if (!arena.canEditTemporaryBlock(source)) {
            event.setCancelled(true);
            return;
        }
        arena.noteArenaActivity();
    }

    @EventHandler(ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        if (shouldProtect(event.getBlock().getLocation())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        if (shouldProtect(event.getBlock().getLocation())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        if (!arena.protectArenaBuild() || !arena.isReady()) return;
        boolean fromInside = arena.isInside(event.getBlock());
        boolean toInside = arena.isInside(event.getToBlock());
        if (!fromInside && !toInside) return;
        // Flow that crosses the boundary in either direction is stopped. Flow wholly inside is
        // allowed and recorded at its target block.
        if (fromInside != toInside) {
            event.setCancelled(true);
            return;
        }
        arena.captureOriginalState(event.getToBlock());
        arena.noteArenaActivity();
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        if (!arena.protectArenaBuild() || !arena.isReady() || !arena.isInside(event.getBlock())) return;
        // Only falling blocks may change arena blocks, and their landing spot is recorded; a
        // change by any other entity is cancelled.
        if (event.getEntity() instanceof FallingBlock) {
            arena.captureOriginalState(event.getBlock());
            arena.noteArenaActivity();
        } else {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (!arena.protectArenaBuild() || !arena.isReady()) return;
        // Arena blocks are taken out of the explosion's block list, so the blast still happens but
        // leaves them standing.
        event.blockList().removeIf(block -> arena.isInside(block));
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!arena.protectArenaBuild() || !arena.isReady()) return;
        Iterator<Block> it = event.blockList().iterator();
        while (it.hasNext()) {
            if (arena.isInside(it.next())) it.remove();
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onHangingBreak(HangingBreakByEntityEvent event) {
        if (!arena.protectArenaBuild() || !arena.isReady()) return;
        // Hanging entities inside the arena cannot be broken by other entities; placing them is
        // blocked through shouldProtect.
        if (arena.isInside(event.getEntity().getLocation())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent event) {
        if (shouldProtect(event.getEntity().getLocation())) event.setCancelled(true);
    }

    /**
     * This combines the same three checks that most of the handlers above write out inline.
     */
    private boolean shouldProtect(Location location) {
        return arena.protectArenaBuild() && arena.isReady() && arena.isInside(location);
    }

    private Block resolveBucketTarget(PlayerBucketEmptyEvent event) {
        Block clicked = event.getBlockClicked();
        // With a clicked block and face, the target is the neighbour on that face: clicking the
        // top of a block at y 64 targets y 65. Otherwise it falls back to event.getBlock().
        if (clicked != null && event.getBlockFace() != null) return clicked.getRelative(event.getBlockFace());
        return event.getBlock();
    }

    private Player resolveAttacker(Entity entity) {
        // Checks in order for a direct player, a player who shot the projectile, and the player
        // owner of a tamed entity; anything else gives null.
        if (entity instanceof Player player) return player;
        if (entity instanceof Projectile projectile) {
            ProjectileSource source = projectile.getShooter();
            if (source instanceof Player shooter) return shooter;
        }
        if (entity instanceof Tameable tameable && tameable.getOwner() instanceof Player owner) return owner;
        return null;
    }
}
