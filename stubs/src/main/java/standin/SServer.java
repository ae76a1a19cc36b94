// Stand-in of the Paper server (org.bukkit.Server): worlds, players, commands, bans and the console output; keeps known players, ops and bans in its folder.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import standin.inv.StandinInventory;

/**
 * Keeps console output in an in-memory buffer instead of a terminal, and stores known players, ops
 * and name bans as YAML files in its folder, where Paper uses JSON files such as ops.json and
 * banned-players.json; players come and go only through join and quit, with no network behind
 * them.
 */
public final class SServer implements Server {
    private static SServer instance;
    private final File dir;
    private final StringBuilder log = new StringBuilder();
    private int mark;
    volatile boolean echo;
    final Thread mainThread = Thread.currentThread();
    final SPlugins plugins = new SPlugins(this);
    final SScheduler scheduler = new SScheduler(this);
    final SConsole console = new SConsole(this);
    final Map<String, SWorld> worlds = new LinkedHashMap<>();
    final List<SPlayer> online = new CopyOnWriteArrayList<>();
    final Map<UUID, SOffline> known = new ConcurrentHashMap<>();
    final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<BanList.Type, SBanList> bans = new EnumMap<>(BanList.Type.class);
    private final Logger logger = logger("Minecraft");

    SServer(File dir) {
        this.dir = dir;
        instance = this;
        Bukkit.setServer(this);
        // Only the NAME ban list writes to disk when it changes; the other ban types live in
        // memory only, unlike Paper, which also keeps IP bans in banned-ips.json.
        for (BanList.Type t : BanList.Type.values()) bans.put(t, new SBanList(t == BanList.Type.NAME ? this::save : () -> {}));
        load();
        worlds.put("world", new SWorld(this, "world", World.Environment.NORMAL));
        worlds.put("world_nether", new SWorld(this, "world_nether", World.Environment.NETHER));
        worlds.put("world_the_end", new SWorld(this, "world_the_end", World.Environment.THE_END));
    }

    public static SServer get() { return instance; }
    public File dir() { return dir; }

    // One printed line (colour codes removed); kept for Main.run and echoed by the start program.
    public void out(String line) {
        String s = ChatColor.stripColor(line);
        synchronized (log) { log.append(s).append('\n'); }
        if (echo) System.out.println(s);
    }

    // Everything printed since the previous call.
    String drain() {
        synchronized (log) {
            String s = log.substring(mark);
            mark = log.length();
            if (echo) {
                log.setLength(0);
                mark = 0;
            }
            return s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
        }
    }

    static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    public Logger logger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!l.isLoggable(r.getLevel())) return;
                String msg = r.getParameters() == null ? r.getMessage() : java.text.MessageFormat.format(r.getMessage(), r.getParameters());
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    msg += "\n" + sw.toString().stripTrailing();
                }
                out("[" + r.getLevel().getName() + "] " + msg);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }

    Logger log() { return logger; }
    @Override public Logger getLogger() { return logger; }

    static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    SPlayer online(String name) {
        for (SPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    SOffline record(String name) {
        for (SOffline o : known.values()) if (name.equalsIgnoreCase(o.getName())) return o;
        return null;
    }

    SOffline recordOrNew(String name) {
        SOffline rec = record(name);
        if (rec == null) {
            rec = new SOffline(this, offlineUuid(name), name);
            known.put(rec.getUniqueId(), rec);
        }
        return rec;
    }

    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "1.21.4-standin (MC: 1.21.4)"; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public ServicesManager getServicesManager() { return plugins; }
    @Override public Messenger getMessenger() { return plugins; }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override
    public World getWorld(UUID uid) {
        for (SWorld w : worlds.values()) if (w.getUID().equals(uid)) return w;
        return null;
    }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override
    public Player getPlayer(UUID id) {
        for (SPlayer p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        // Falls back to the first online player, in join order, whose name starts with the given
        // text; Bukkit instead picks the match whose name is closest in length to it.
        for (SPlayer p : online) if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }
    @Override public Player getPlayerExact(String name) { return online(name); }
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        SOffline o = known.get(id);
        return o != null ? o : new SOffline(this, id, null);
    }
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer p = getOfflinePlayerIfCached(name);
        return p != null ? p : new SOffline(this, offlineUuid(name), name);
    }
    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        return p != null ? p : record(name);
    }
    @Override
    public Entity getEntity(UUID uuid) {
        for (SWorld w : worlds.values()) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(uuid)) return e;
        return null;
    }
    /**
     * A fixed 20 here; Paper reads the limit from server.properties.
     */
    @Override public int getMaxPlayers() { return 20; }
    @Override public double[] getTPS() { return new double[] {scheduler.tps(1200), scheduler.tps(6000), scheduler.tps(18000)}; }

    @Override
    public int broadcastMessage(String message) {
        out("[broadcast] " + message);
        return online.size();
    }

    @Override
    public int broadcast(Component message) { return broadcastMessage(plain(message)); }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        // Only commands registered in this map are found, so vanilla and Bukkit built-in commands
        // such as /help answer as unknown here.
        PluginCommand cmd = commands.get(label);
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            cmd.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException ex) {
            logger.log(java.util.logging.Level.SEVERE, ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BanList<?>> T getBanList(BanList.Type type) { return (T) bans.get(type); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new StandinInventory(owner, InventoryType.CHEST, size, plain(title)); }
    @Override public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) { return new StandinInventory(owner, type, -1, title); }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) { for (SPlayer p : online) p.sendPluginMessage(source, channel, message); }
    @Override
    public java.util.Set<String> getListeningPluginChannels() {
        java.util.Set<String> s = new java.util.HashSet<>();
        for (SPlayer p : online) s.addAll(p.getListeningPluginChannels());
        return s;
    }

    // ----- what the server keeps across a restart, in its folder: players.yml (the known players: uuid, name, first and
    // last played), ops.yml (uuid, name) and banned-players.yml (the NAME bans); read at start, written when they change
    // (a join, a quit, a ban, a pardon) and at stop -----
    @SuppressWarnings("unchecked")
    private void load() {
        for (Map<String, Object> m : (List<Map<String, Object>>) read("players.yml")) {
            SOffline rec = new SOffline(this, UUID.fromString((String) m.get("uuid")), (String) m.get("name"));
            rec.firstPlayed = ((Date) m.get("first-played")).getTime();
            rec.lastSeen = ((Date) m.get("last-played")).getTime();
            known.put(rec.getUniqueId(), rec);
        }
        for (Map<String, Object> m : (List<Map<String, Object>>) read("ops.yml")) {
            known.computeIfAbsent(UUID.fromString((String) m.get("uuid")), id -> new SOffline(this, id, (String) m.get("name"))).op = true;
        }
        bans.get(BanList.Type.NAME).load((List<Map<String, Object>>) read("banned-players.yml"));
    }

    private Object read(String file) {
        File f = new File(dir, file);
        try {
            Object o = f.isFile() ? new Yaml().load(Files.readString(f.toPath())) : null;
            return o == null ? List.of() : o;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + f + ": " + e, e);
        }
    }

    synchronized void save() {
        List<Map<String, Object>> players = new ArrayList<>(), ops = new ArrayList<>();
        for (SOffline o : known.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uuid", o.getUniqueId().toString());
            m.put("name", o.getName());
            if (o.op) ops.add(new LinkedHashMap<>(m));
            m.put("first-played", new Date(o.firstPlayed));
            m.put("last-played", new Date(o.lastSeen));
            players.add(m);
        }
        write("players.yml", players);
        write("ops.yml", ops);
        write("banned-players.yml", bans.get(BanList.Type.NAME).dump());
    }

    private void write(String file, Object data) {
        DumperOptions opts = new DumperOptions();
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.writeString(new File(dir, file).toPath(), new Yaml(opts).dump(data));
        } catch (IOException e) {
            logger.warning("Cannot write " + file + ": " + e);
        }
    }

    // ----- players joining and leaving -----
    SPlayer join(String name) {
        SPlayer old = online(name);
        if (old != null) old.kickPlayer("You logged in from another location");
        SOffline rec = recordOrNew(name);
        SPlayer p = new SPlayer(this, rec, rec.lastLocation != null ? rec.lastLocation : worlds.get("world").getSpawnLocation());
        if (rec.inventory != null) { p.getInventory().setContents(rec.inventory); p.getEnderChest().setContents(rec.enderChest); }
        PlayerLoginEvent login = new PlayerLoginEvent(p, "localhost", InetAddress.getLoopbackAddress());
        BanEntry<?> ban = getBanList(BanList.Type.NAME).getBanEntry(name);
        if (ban != null) {
            login.disallow(PlayerLoginEvent.Result.KICK_BANNED, "You are banned from this server.\nReason: " + ban.getReason()
                    + (ban.getExpiration() == null ? "" : "\nYour ban will be removed on " + ban.getExpiration()));
        } else if (online.size() >= getMaxPlayers()) {
            login.disallow(PlayerLoginEvent.Result.KICK_FULL, "The server is full!");
        }
        plugins.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            out("[to " + name + "] " + plain(login.kickMessage()));
            log().info(name + " lost connection: " + plain(login.kickMessage()));
            return null;
        }
        p.online = true;
        online.add(p);
        if (rec.firstPlayed == 0) rec.firstPlayed = System.currentTimeMillis();
        save();
        Location at = p.getLocation();
        log().info(name + "[/127.0.0.1:" + p.getAddress().getPort() + "] logged in at ([" + at.getWorld().getName() + "]"
                + at.getX() + ", " + at.getY() + ", " + at.getZ() + ")");
        PlayerJoinEvent join = new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        plugins.callEvent(join);
        if (join.joinMessage() != null && p.online) broadcast(join.joinMessage());
        return p;
    }

    void quit(SPlayer p, PlayerQuitEvent.QuitReason reason) {
        if (!p.online) return;
        PlayerQuitEvent quit = new PlayerQuitEvent(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW), reason);
        plugins.callEvent(quit);
        p.closeInventory();
        p.online = false;
        online.remove(p);
        p.record.lastLocation = p.getLocation();
        p.record.inventory = p.getInventory().getContents();
        p.record.enderChest = p.getEnderChest().getContents();
        p.record.lastSeen = System.currentTimeMillis();
        save();
        if (quit.quitMessage() != null) broadcast(quit.quitMessage());
    }
}
