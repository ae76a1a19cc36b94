// Stand-in of the Paper API (org.bukkit.Server), written from this plug-in's calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageRecipient;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server extends PluginMessageRecipient {
    String getName();
    String getVersion();
    Collection<? extends Player> getOnlinePlayers();
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    Messenger getMessenger();
    World getWorld(String name);
    World getWorld(UUID uid);
    List<World> getWorlds();
    Player getPlayer(UUID id);
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    @Deprecated
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    Entity getEntity(UUID uuid);
    int getMaxPlayers();
    double[] getTPS();
    @Deprecated
    int broadcastMessage(String message);
    int broadcast(Component message);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ConsoleCommandSender getConsoleSender();
    <T extends BanList<?>> T getBanList(BanList.Type type);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    @Deprecated
    Inventory createInventory(InventoryHolder owner, InventoryType type, String title);
    PluginCommand getPluginCommand(String name);
    boolean isPrimaryThread();
    java.util.logging.Logger getLogger();
}
