// Stand-in of Bukkit's PlayerSwapHandItemsEvent, from this plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    /**
     * Stored with no getters or setters in this stub, whereas Bukkit lets listeners read and
     * replace both items.
     */
    private ItemStack mainHandItem, offHandItem;

    public PlayerSwapHandItemsEvent(Player player, ItemStack mainHandItem, ItemStack offHandItem) { super(player); this.mainHandItem = mainHandItem; this.offHandItem = offHandItem; }

}
