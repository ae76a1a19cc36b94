/*
 * Shields players whose UUID is in the runtime godMode set by cancelling their damage, combustion,
 * and a fixed list of harmful potion effects. Only the damage handler honours the
 * modules.utilities toggle; the combustion and potion checks apply whenever god mode is set. With
 * ignoreCancelled, events already cancelled elsewhere are skipped.
 */
package com.quavora.megaessentials.listeners;

import com.quavora.megaessentials.MegaEssentialsLite;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.potion.PotionEffectType;

public final class ProtectionListener implements Listener {

    private final MegaEssentialsLite plugin;

    public ProtectionListener(MegaEssentialsLite plugin) { this.plugin = plugin; }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // Non-player entities are ignored, and the pattern binding gives the player for the
        // godMode lookup.
        if (!(e.getEntity() instanceof Player p)) return;
        if (!plugin.getConfig().getBoolean("modules.utilities", true)) return;
        if (plugin.getRuntime().godMode.contains(p.getUniqueId())) {
            // Cancelling the event means no damage is applied at all, whatever its cause.
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCombust(EntityCombustEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (plugin.getRuntime().godMode.contains(p.getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPotion(EntityPotionEffectEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!plugin.getRuntime().godMode.contains(p.getUniqueId())) return;
        // A null new effect means an effect is being removed, so removals still go through.
        if (e.getNewEffect() == null) return;
        PotionEffectType type = e.getNewEffect().getType();
        // god mode also blocks negative effects
        if (type.equals(PotionEffectType.POISON) || type.equals(PotionEffectType.WITHER)
                || type.equals(PotionEffectType.WEAKNESS) || type.equals(PotionEffectType.SLOWNESS)
                || type.equals(PotionEffectType.MINING_FATIGUE) || type.equals(PotionEffectType.BLINDNESS)
                || type.equals(PotionEffectType.DARKNESS) || type.equals(PotionEffectType.HUNGER)
                || type.equals(PotionEffectType.NAUSEA)) {
            // Effects outside this list, such as regeneration or speed, are applied normally.
            e.setCancelled(true);
        }
    }
}
