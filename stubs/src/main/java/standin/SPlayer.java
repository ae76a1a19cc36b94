// Stand-in of a Paper player (org.bukkit.entity.Player): all its state; whatever is sent to it prints as "[to NAME] text".
package standin;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import standin.inv.StandinInventory;
import standin.inv.StandinPlayerInventory;
import standin.inv.StandinView;

public final class SPlayer extends SLiving implements Player {
    private final SServer server;
    final SOffline record;
    private final boolean playedBefore;
    private Component displayName, listName;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int food = 20;
    private float saturation = 5, walkSpeed = 0.2f, flySpeed = 0.1f;
    private boolean allowFlight, flying;
    private final PlayerInventory inventory = new StandinPlayerInventory(this);
    private final Inventory enderChest = new StandinInventory(this, InventoryType.ENDER_CHEST, -1, "Ender Chest");
    private final StandinView craftingView;
    private InventoryView view;
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();
    final Set<String> channels = new HashSet<>();
    final List<String> pluginMessages = java.util.Collections.synchronizedList(new ArrayList<>());
    String brand;
    boolean online;
    // the connection: a keep-alive every 15 seconds (300 ticks), answered by the in-process client and read on the next
    // tick; the ping is the measured round trip, averaged as a server does (latency = (latency * 3 + rtt) / 4)
    private volatile int latency;
    private long keepAliveTick, keepAliveSent;
    private boolean keepAlivePending;

    SPlayer(SServer server, SOffline record, Location at) {
        super(record.getUniqueId(), at, EntityType.PLAYER);
        this.server = server;
        this.record = record;
        this.playedBefore = record.hasPlayedBefore();
        craftingView = new StandinView(new StandinInventory(this, InventoryType.CRAFTING, -1, "Crafting"), inventory, this, "Crafting");
        view = craftingView;
        keepAliveTick = server.scheduler.currentTick();
    }

    // ----- what the player is sent -----
    private void show(String text) { if (online) server.out("[to " + getName() + "] " + text); }
    @Override public void sendMessage(String message) { show(message); }
    @Override public void sendMessage(Component message) { show(SServer.plain(message)); }
    @Override public void sendMessage(Component message, ChatType.Bound boundChatType) { show(SServer.plain(message)); }
    @Override public void sendMessage(Identity source, Component message, MessageType type) { show(SServer.plain(message)); }
    @Override public void sendActionBar(Component message) { show(SServer.plain(message)); }

    @Override
    public void showTitle(Title title) {
        String sub = SServer.plain(title.subtitle());
        show(SServer.plain(title.title()) + (sub.isEmpty() ? "" : " | " + sub));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show((title == null ? "" : title) + (subtitle == null || subtitle.isEmpty() ? "" : " | " + subtitle));
    }

    @Override public void kick(Component message) { kickPlayer(SServer.plain(message)); }

    @Override
    public void kickPlayer(String message) {
        if (!server.isPrimaryThread()) {
            server.scheduler.sync(() -> kickPlayer(message));
            return;
        }
        if (!online) return;
        show(message == null ? "" : message);
        server.log().info(getName() + " lost connection: " + (message == null ? "" : message));
        server.quit(this, PlayerQuitEvent.QuitReason.KICKED);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        if (online) server.out("[sound " + getName() + "] " + sound.name() + " (volume " + volume + ", pitch " + pitch + ")");
    }

    void keepAlive(long tick) {
        if (keepAlivePending) {
            int rtt = (int) ((System.nanoTime() - keepAliveSent) / 1_000_000);
            latency = (latency * 3 + rtt) / 4;
            keepAlivePending = false;
        } else if (tick - keepAliveTick >= 300) {
            keepAliveTick = tick;
            keepAliveSent = System.nanoTime();
            keepAlivePending = true;
        }
    }

    // ----- identity and permissions -----
    @Override public String getName() { return record.getName(); }
    @Override public Component displayName() { return displayName == null ? Component.text(getName()) : displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public Component playerListName() { return listName == null ? Component.text(getName()) : listName; }
    @Override public void playerListName(Component name) { listName = name; }
    /**
     * The address is always loopback, with a port taken from the name's hash, unlike Paper, which
     * gives the address the client connected from.
     */
    @Override public InetSocketAddress getAddress() { return new InetSocketAddress("127.0.0.1", 50000 + (getName().hashCode() & 0x3fff)); }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public long getLastSeen() { return online ? System.currentTimeMillis() : record.lastSeen; }
    @Override public boolean isOp() { return record.op; }
    @Override public boolean hasPermission(String name) { return server.plugins.has(record, name); }
    @Override public int getPing() { return latency; }
    @Override public String getClientBrandName() { return brand; }

    // ----- movement -----
    @Override
    public boolean teleport(Location to) {
        return teleport(new PlayerTeleportEvent(this, getLocation(), to.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN));
    }

    boolean teleport(PlayerTeleportEvent e) {
        if (isDead()) return false;
        server.plugins.callEvent(e);
        if (e.isCancelled() || e.getTo() == null) return false;
        location = e.getTo().clone();
        return true;
    }

    /**
     * The teleport runs at once on the calling thread and the future is already complete, unlike
     * Paper, which may complete it later, once chunks have loaded.
     */
    @Override public CompletableFuture<Boolean> teleportAsync(Location to) { return CompletableFuture.completedFuture(teleport(to)); }

    // ----- game state -----
    @Override boolean invulnerable() { return gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR; }
    @Override public GameMode getGameMode() { return gameMode; }
    /**
     * No PlayerGameModeChangeEvent is fired here, unlike Paper, where a listener can cancel the
     * change.
     */
    @Override public void setGameMode(GameMode mode) { gameMode = mode; allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR; if (!allowFlight) flying = false; }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int value) { food = value; }
    @Override public void setSaturation(float value) { saturation = value; }
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public void setAllowFlight(boolean flight) { allowFlight = flight; if (!flight) flying = false; }
    @Override public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Player is not allowed to fly (check #getAllowFlight())");
        flying = value;
    }

    @Override public float getWalkSpeed() { return walkSpeed; }
    @Override public void setWalkSpeed(float value) { checkSpeed(value); walkSpeed = value; }
    @Override public float getFlySpeed() { return flySpeed; }
    @Override public void setFlySpeed(float value) { checkSpeed(value); flySpeed = value; }

    private static void checkSpeed(float v) {
        if (v < -1 || v > 1) throw new IllegalArgumentException(v + " is too high");
    }

    @Override public boolean canSee(Player player) { return !hidden.containsKey(player.getUniqueId()); }
    @Override public void hidePlayer(Plugin plugin, Player player) { hidden.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(plugin); }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        Set<Plugin> s = hidden.get(player.getUniqueId());
        if (s != null && s.remove(plugin) && s.isEmpty()) hidden.remove(player.getUniqueId());
    }

    @Override
    void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack i : inventory.getContents()) if (i != null) drops.add(i);
        // The death message is plain text, either "NAME died" or "NAME was slain by KILLER", and
        // the dropped experience is always zero, unlike a server, which uses the game's translated
        // death messages and the player's own experience.
        PlayerDeathEvent e = new PlayerDeathEvent(this, drops, 0, getName() + (killer == null ? " died" : " was slain by " + killer.getName()));
        server.plugins.callEvent(e);
        if (!e.getKeepInventory()) {
            inventory.clear();
            for (ItemStack i : e.getDrops()) getWorld().dropItemNaturally(getLocation(), i);
        }
        if (e.deathMessage() != null && !SServer.plain(e.deathMessage()).isEmpty()) server.broadcast(e.deathMessage());
        closeInventory();
    }

    void respawnAt(Location at) {
        health = getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue();
        killer = null;
        food = 20;
        saturation = 5;
        setFireTicks(0);
        location = at.clone();
    }

    // ----- inventories -----
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public InventoryView getOpenInventory() { return view; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (view != craftingView) closeInventory();
        String title = inventory instanceof StandinInventory s ? s.getTitle() : inventory.getType().getDefaultTitle();
        StandinView v = new StandinView(inventory, this.inventory, this, title);
        InventoryOpenEvent e = new InventoryOpenEvent(v);
        server.plugins.callEvent(e);
        if (e.isCancelled()) return null;
        view = v;
        inventory.getViewers().add(this);
        server.out("[open " + getName() + "] " + title);
        return v;
    }

    @Override
    public InventoryView openWorkbench(Location location, boolean force) {
        // Location and force are ignored here, unlike Paper, which with force false opens nothing
        // and returns null unless a crafting table stands at the location.
        return openInventory(new StandinInventory(this, InventoryType.WORKBENCH, -1, "Crafting"));
    }

    @Override
    public InventoryView openAnvil(Location location, boolean force) {
        // Location and force are ignored here too, so an anvil window opens wherever the player
        // stands.
        return openInventory(new StandinInventory(this, InventoryType.ANVIL, -1, "Repair & Name"));
    }

    @Override
    public void closeInventory() {
        if (view == craftingView) return;
        InventoryView v = view;
        server.plugins.callEvent(new InventoryCloseEvent(v));
        v.getTopInventory().getViewers().remove(this);
        if (view == v) view = craftingView;
        // as a server does when a window closes: what the cursor holds goes back to the inventory (or drops)
        ItemStack carried = v.getCursor();
        if (carried != null) {
            v.setCursor(null);
            for (ItemStack left : inventory.addItem(carried).values()) getWorld().dropItemNaturally(getLocation(), left);
        }
    }

    // ----- plug-in messages -----
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.plugins.isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel `" + channel + "'.");
        }
        pluginMessages.add(channel + " " + message.length);
    }

    @Override public Set<String> getListeningPluginChannels() { return Set.copyOf(channels); }

    @Override public boolean equals(Object o) { return o instanceof Player p && p.getUniqueId().equals(uuid); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return "CraftPlayer{name=" + getName() + "}"; }
}
