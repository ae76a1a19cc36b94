// Stand-in of Bukkit's PlayerDeathEvent (shares EntityDeathEvent's handlers), from this plug-in's calls.
package org.bukkit.event.entity;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private Component deathMessage;
    private boolean keepLevel, keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player, drops, droppedExp);
        setDeathMessage(deathMessage);
    }

    @Override public Player getEntity() { return (Player) entity; }
    public Player getPlayer() { return (Player) entity; }
    public Component deathMessage() { return deathMessage; }
    public void deathMessage(Component deathMessage) { this.deathMessage = deathMessage; }
    @Deprecated public void setDeathMessage(String deathMessage) { this.deathMessage = deathMessage == null ? null : LegacyComponentSerializer.legacySection().deserialize(deathMessage); }
    /**
     * Unlike Bukkit, no getKeepLevel getter reads this back.
     */
    public void setKeepLevel(boolean keepLevel) { this.keepLevel = keepLevel; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keepInventory) { this.keepInventory = keepInventory; }
}
