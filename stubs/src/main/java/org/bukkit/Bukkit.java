// Stand-in of the Paper API (org.bukkit.Bukkit), written from this plug-in's calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /**
     * Silently replaces any server already set. Bukkit's setServer throws
     * UnsupportedOperationException when one is already set.
     */
    public static void setServer(Server s) { server = s; }
    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static Messenger getMessenger() { return server.getMessenger(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID uid) { return server.getWorld(uid); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    @Deprecated
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static Entity getEntity(UUID uuid) { return server.getEntity(uuid); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static double[] getTPS() { return server.getTPS(); }
    @Deprecated
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static <T extends BanList<?>> T getBanList(BanList.Type type) { return server.getBanList(type); }
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) { return server.createInventory(owner, size, title); }
    @Deprecated
    public static Inventory createInventory(InventoryHolder owner, InventoryType type, String title) { return server.createInventory(owner, type, title); }
    public static java.util.logging.Logger getLogger() { return server.getLogger(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
}
