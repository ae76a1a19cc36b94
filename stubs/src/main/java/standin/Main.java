// Stand-in of the Paper server's start and console: boots the server with the plug-in of plugin.yml and runs console lines (also the tests' harness).
package standin;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PlayerNameEntityEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import io.papermc.paper.advancement.AdvancementDisplay;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import standin.inv.Inventories;
import standin.inv.StandinView;

public final class Main {
    // plugin.yml maps (name, version, main) of the host plug-in stand-ins (LuckPerms, PlaceholderAPI, Vault), loaded and
    // enabled before the project's plug-in; add them here.
    public static final List<Map<String, Object>> HOST_PLUGINS = new ArrayList<>(List.of(
            Map.of("name", "LuckPerms", "version", "5.5-standin", "main", "standin.host.LuckPermsStandin"),
            Map.of("name", "PlaceholderAPI", "version", "2.11-standin", "main", "standin.host.PlaceholderApiStandin"),
            Map.of("name", "Vault", "version", "1.7-standin", "main", "standin.host.VaultStandin")));
    // Their console lines (`lp`, `papi`, `vault`): first word -> handler of the split line; a host stand-in registers its
    // line when it is enabled and prints through SServer.get().out(...).
    public static final Map<String, Consumer<String[]>> HOST_LINES = new ConcurrentHashMap<>();

    private final SServer server;
    private final JavaPlugin plugin;

    private Main(SServer server, JavaPlugin plugin) {
        this.server = server;
        this.plugin = plugin;
    }

    // Boots the server in dir: worlds, host plug-in stand-ins, then the plug-in of plugin.yml (created and enabled).
    // The boot output is returned by the first run/ticks call.
    @SuppressWarnings("unchecked")
    public static Main start(File dir) {
        dir.mkdirs();
        SServer server = new SServer(dir);
        server.log().info("Starting stand-in server " + server.getVersion() + " in " + dir);
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the class path");
            List<JavaPlugin> loaded = new ArrayList<>();
            for (Map<String, Object> host : HOST_PLUGINS) loaded.add(server.plugins.loadPlugin(host));
            JavaPlugin plugin = server.plugins.loadPlugin(new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8)));
            loaded.add(plugin);
            for (JavaPlugin p : loaded) server.plugins.enable(p);
            server.log().info("Done! For help, see the console lines in README.md");
            return new Main(server, plugin);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot boot the stand-in server: " + e, e);
        }
    }

    // One console line, then one tick; returns every line printed since the previous call.
    public String run(String line) {
        String[] a = line.trim().split(" +");
        if (a[0].equals("wait") && a.length > 1) return ticks((int) Math.round(Double.parseDouble(a[1]) * 20));
        console(line);
        return ticks(1);
    }

    public String ticks(int n) {
        for (int i = 0; i < n; i++) server.scheduler.tick();
        server.scheduler.settle(2000);
        return server.drain();
    }

    public JavaPlugin plugin() { return plugin; }

    public String stop() {
        server.log().info("Stopping server");
        List<org.bukkit.plugin.Plugin> all = server.plugins.all();
        for (int i = all.size() - 1; i >= 0; i--) server.plugins.disablePlugin(all.get(i));
        for (SPlayer p : new ArrayList<>(server.online)) {
            p.sendMessage("Server closed");
            server.quit(p, PlayerQuitEvent.QuitReason.KICKED);
        }
        server.save();
        server.scheduler.shutdown();
        HOST_LINES.clear();
        org.bukkit.Bukkit.setServer(null);
        return server.drain();
    }

    private void console(String line) {
        try {
            handle(line.trim(), line.trim().split(" +"));
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            server.log().warning("Console line failed: " + line + " (" + e.getMessage() + ")");
        } catch (RuntimeException e) {
            server.log().log(java.util.logging.Level.WARNING, "Console line failed: " + line, e);
        }
    }

    private SPlayer player(String name) {
        SPlayer p = server.online(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return p;
    }

    // a player who can act in the world: a dead one (before `respawn`) cannot walk, build, fight or use portals
    private SPlayer alive(String name) {
        SPlayer p = player(name);
        if (p.isDead()) throw new IllegalArgumentException(name + " is dead (respawn first)");
        return p;
    }

    private void handle(String line, String[] a) {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            server.log().info("CONSOLE issued server command: " + line);
            server.dispatchCommand(server.console, line.substring(1));
            return;
        }
        String rest = a.length > 2 ? line.trim().split(" +", 3)[2] : "";
        switch (a[0]) {
            case "join" -> server.join(a[1]);
            case "quit" -> {
                server.log().info(a[1] + " lost connection: Disconnected");
                server.quit(player(a[1]), PlayerQuitEvent.QuitReason.DISCONNECTED);
            }
            case "as" -> {
                SPlayer p = player(a[1]);
                if (rest.startsWith("/")) command(p, rest); else chat(p, rest);
            }
            case "op", "deop" -> {
                SOffline rec = server.recordOrNew(a[1]);
                rec.op = a[0].equals("op");
                server.console.sendMessage(a[0].equals("op") ? "Made " + rec.getName() + " a server operator" : "Made " + rec.getName() + " no longer a server operator");
            }
            case "perm" -> {
                SOffline rec = server.recordOrNew(a[1]);
                rec.granted.put(a[2], a.length < 4 || Boolean.parseBoolean(a[3]));
                server.console.sendMessage("Set " + a[2] + " for " + rec.getName() + " to " + rec.granted.get(a[2]));
            }
            case "move" -> move(alive(a[1]), a);
            case "give" -> give(player(a[1]), a);
            case "inv" -> {
                for (String l : Inventories.print(player(a[1]).getInventory()).split("\n")) server.out("[inv " + a[1] + "] " + l);
                org.bukkit.inventory.InventoryView open = player(a[1]).getOpenInventory();
                if (open.getType() != org.bukkit.event.inventory.InventoryType.CRAFTING)
                    for (String l : Inventories.print(open.getTopInventory()).split("\n")) server.out("[open " + a[1] + "] " + l);
            }
            case "click" -> {
                ClickType type = ClickType.valueOf(a.length > 3 ? a[3].toUpperCase(Locale.ROOT) : "LEFT");
                ((StandinView) player(a[1]).getOpenInventory()).click(Integer.parseInt(a[2]), type);
            }
            case "close" -> player(a[1]).closeInventory();
            case "break" -> {
                SPlayer p = alive(a[1]);
                Block b = p.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                if (b.getType().isAir()) throw new IllegalArgumentException("there is no block at " + a[2] + " " + a[3] + " " + a[4]);
                if (!interact(p, Action.LEFT_CLICK_BLOCK, b)) return;
                BlockBreakEvent e = new BlockBreakEvent(b, p);
                server.plugins.callEvent(e);
                // The block simply becomes air. A real server would also drop its items and
                // experience unless the event cleared them.
                if (!e.isCancelled()) b.setType(Material.AIR);
            }
            case "place" -> {
                SPlayer p = alive(a[1]);
                Block b = p.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                Material m = material(a[5]);
                if (!m.isBlock() || m.isAir()) throw new IllegalArgumentException(m + " is not a block one can place");
                if (b.getType().isSolid()) throw new IllegalArgumentException("the place at " + a[2] + " " + a[3] + " " + a[4] + " is taken by " + b.getType());
                Block against = b.getRelative(0, -1, 0);
                // the player right-clicks the block below, holding the block's item (water and lava: their bucket; a nether
                // portal: flint and steel, lighting it)
                boolean fluid = m == Material.WATER || m == Material.LAVA;
                Material itemType = fluid ? (m == Material.WATER ? Material.WATER_BUCKET : Material.LAVA_BUCKET)
                        : m == Material.NETHER_PORTAL ? Material.FLINT_AND_STEEL : m;
                ItemStack held = p.getInventory().getItemInMainHand();
                boolean fromHand = held.getType() == itemType;
                ItemStack item = fromHand ? held : new ItemStack(itemType);
                // The block below is always the clicked block, with face UP. A real client may
                // place against any face of any neighbouring block.
                PlayerInteractEvent pi = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, item, against, BlockFace.UP);
                server.plugins.callEvent(pi);
                if (pi.isCancelled()) return;
                if (m == Material.NETHER_PORTAL) {
                    // the fire lights the portal: PortalCreateEvent with its blocks; they are set only if it is not cancelled
                    BlockState lit = b.getState();
                    lit.setType(m);
                    // Only the single lit block goes into the event. A real server's
                    // PortalCreateEvent lists every portal block that fills the frame.
                    PortalCreateEvent e = new PortalCreateEvent(List.of(lit), b.getWorld(), p, PortalCreateEvent.CreateReason.FIRE);
                    server.plugins.callEvent(e);
                    if (!e.isCancelled()) lit.update(true, false);
                    return;
                }
                if (fluid) {
                    PlayerBucketEmptyEvent e = new PlayerBucketEmptyEvent(p, b, against, BlockFace.UP, itemType, item);
                    server.plugins.callEvent(e);
                    if (e.isCancelled()) return;
                    b.setType(m);
                    if (fromHand && p.getGameMode() != GameMode.CREATIVE) p.getInventory().setItemInMainHand(new ItemStack(Material.BUCKET));
                    return;
                }
                BlockState replaced = b.getState();
                b.setType(m);
                BlockPlaceEvent e = new BlockPlaceEvent(b, replaced, against, item, p, true);
                server.plugins.callEvent(e);
                if (e.isCancelled() || !e.canBuild()) replaced.update(true, false);
                else if (fromHand && p.getGameMode() != GameMode.CREATIVE) p.getInventory().setItemInMainHand(held.asQuantity(held.getAmount() - 1));
            }
            case "hit" -> {
                LivingEntity victim = player(a[2]);
                victim.damage(a.length > 3 ? Double.parseDouble(a[3]) : 1.0, alive(a[1]));
            }
            case "die" -> player(a[1]).setHealth(0);
            case "respawn" -> {
                SPlayer p = player(a[1]);
                if (!p.isDead()) throw new IllegalArgumentException(a[1] + " is not dead");
                // Every respawn is sent to the first world's spawn with isBedSpawn false. A real
                // server would use the player's bed or respawn anchor when one is set.
                PlayerRespawnEvent e = new PlayerRespawnEvent(p, server.getWorlds().get(0).getSpawnLocation(), false);
                server.plugins.callEvent(e);
                p.respawnAt(e.getRespawnLocation());
            }
            case "portal" -> portal(alive(a[1]), a[2]);
            case "advance" -> advance(player(a[1]), rest);
            case "brand" -> {
                SPlayer p = player(a[1]);
                p.brand = rest;
                byte[] b = rest.getBytes(StandardCharsets.UTF_8);
                byte[] msg = new byte[b.length + 1];
                // The payload is a one-byte length followed by the UTF-8 bytes. This matches the
                // client's VarInt length prefix only for brands shorter than 128 bytes. A longer
                // brand gives a wrong first byte, since the cast wraps the length.
                msg[0] = (byte) b.length;
                System.arraycopy(b, 0, msg, 1, b.length);
                server.plugins.dispatchIncomingMessage(p, "minecraft:brand", msg);
            }
            case "register" -> {
                // the client registers the plug-in channels it listens on (minecraft:register), as a modded client does
                SPlayer p = player(a[1]);
                for (int i = 2; i < a.length; i++) if (p.channels.add(a[i])) server.plugins.callEvent(new PlayerRegisterChannelEvent(p, a[i]));
            }
            case "nametag" -> nametag(alive(a[1]), rest);
            default -> {
                Consumer<String[]> host = HOST_LINES.get(a[0]);
                if (host == null) throw new IllegalArgumentException("Unknown console line: " + line);
                host.accept(a);
            }
        }
    }

    // PlayerInteractEvent on a block with the main-hand item (null when the hand is empty); false when it was cancelled
    private boolean interact(SPlayer p, Action action, Block b) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        PlayerInteractEvent e = new PlayerInteractEvent(p, action, hand.isEmpty() ? null : hand, b, BlockFace.UP);
        server.plugins.callEvent(e);
        return !e.isCancelled();
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("Unknown material " + name);
        return m;
    }

    private void command(SPlayer p, String message) {
        server.log().info(p.getName() + " issued server command: " + message);
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, message);
        server.plugins.callEvent(e);
        if (e.isCancelled()) return;
        server.dispatchCommand(p, e.getMessage().substring(1));
    }

    // Chat runs off the main thread, as a real server's does; its AsyncChatEvent decides viewers and rendering.
    private void chat(SPlayer p, String text) {
        // The join() blocks the console caller until the event and all viewer output are done, so
        // the next console line or tick sees the chat's result. A real server does not block like
        // this.
        CompletableFuture.runAsync(() -> {
            Set<Audience> viewers = new LinkedHashSet<>(server.online);
            viewers.add(server.console);
            Component msg = Component.text(text);
            AsyncChatEvent e = new AsyncChatEvent(true, p, viewers, ChatRenderer.defaultRenderer(), msg, msg, null);
            server.plugins.callEvent(e);
            if (e.isCancelled()) return;
            for (Audience v : e.viewers()) {
                Component shown = e.renderer().render(p, p.displayName(), e.message(), v);
                if (v == server.console) server.log().info(SServer.plain(shown)); else v.sendMessage(shown);
            }
        }).join();
    }

    private void move(SPlayer p, String[] a) {
        World w = a.length > 5 ? server.getWorld(a[5]) : p.getWorld();
        if (w == null) throw new IllegalArgumentException("Unknown world " + a[5]);
        Location from = p.getLocation();
        Location to = new Location(w, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), from.getYaw(), from.getPitch());
        PlayerMoveEvent e = new PlayerMoveEvent(p, from, to.clone());
        server.plugins.callEvent(e);
        if (e.isCancelled()) return;
        if (e.getTo() != null && !e.getTo().equals(to)) p.teleport(e.getTo()); else p.location = to;
    }

    private void give(SPlayer p, String[] a) {
        Material m = material(a[2]);
        int n = a.length > 3 ? Integer.parseInt(a[3]) : 1;
        while (n > 0) {
            int k = Math.min(n, m.getMaxStackSize());
            // as /give: what does not fit drops at the player's feet
            for (ItemStack left : p.getInventory().addItem(new ItemStack(m, k)).values()) p.getWorld().dropItemNaturally(p.getLocation(), left);
            n -= k;
        }
    }

    private void portal(SPlayer p, String where) {
        boolean nether = where.equalsIgnoreCase("nether");
        if (!nether && !where.equalsIgnoreCase("end")) throw new IllegalArgumentException("portal <name> nether|end");
        World overworld = server.getWorld("world");
        Location from = p.getLocation();
        World.Environment here = from.getWorld().getEnvironment();
        Block feet = from.getBlock();
        if (feet.getType().isAir()) feet.setType(nether ? Material.NETHER_PORTAL : Material.END_PORTAL);
        // as a server links the dimensions: a nether portal leads from the nether back to the overworld (x and z times 8),
        // an end portal in the end leads back to the overworld's spawn
        Location to;
        // The destinations are fixed points at y 65. A real server searches for a matching portal
        // near the scaled point, or builds one. Leaving the end goes to the overworld spawn, not
        // to the player's own respawn point.
        if (nether && here == World.Environment.NETHER) to = new Location(overworld, from.getX() * 8, 65, from.getZ() * 8);
        else if (nether) to = new Location(server.getWorld("world_nether"), from.getX() / 8, 65, from.getZ() / 8);
        else if (here == World.Environment.THE_END) to = overworld.getSpawnLocation();
        else to = new Location(server.getWorld("world_the_end"), 100.5, 65, 0.5);
        PlayerPortalEvent e = new PlayerPortalEvent(p, from, to,
                nether ? PlayerTeleportEvent.TeleportCause.NETHER_PORTAL : PlayerTeleportEvent.TeleportCause.END_PORTAL);
        server.plugins.callEvent(e);
        if (!e.isCancelled() && e.getTo() != null) p.location = e.getTo().clone();
    }

    private void advance(SPlayer p, String title) {
        AdvancementDisplay display = new AdvancementDisplay() {
            @Override public Component title() { return Component.text(title); }
            @Override public Component description() { return Component.empty(); }
            @Override public boolean doesAnnounceToChat() { return true; }
        };
        Advancement adv = () -> display;
        PlayerAdvancementDoneEvent e = new PlayerAdvancementDoneEvent(p, adv,
                Component.text(p.getName() + " has made the advancement [" + title + "]"));
        server.plugins.callEvent(e);
        if (e.message() != null) server.broadcast(e.message());
    }

    private void nametag(SPlayer p, String text) {
        // A fresh pig is spawned one block along x for each line. No name tag item is needed or
        // used up, while in survival a real server consumes the tag.
        LivingEntity mob = (LivingEntity) p.getWorld().spawnEntity(p.getLocation().add(1, 0, 0), EntityType.PIG);
        PlayerNameEntityEvent e = new PlayerNameEntityEvent(p, mob, Component.text(text), true);
        server.plugins.callEvent(e);
        if (e.isCancelled()) return;
        e.getEntity().customName(e.getName());
        server.out("[nametag] " + p.getName() + " named " + e.getEntity().getType() + ": "
                + LegacyComponentSerializer.legacySection().serialize(e.getName() == null ? Component.empty() : e.getName()));
    }

    // The start program: server folder run/, console lines from standard input until `stop`, 20 ticks a second.
    public static void main(String[] args) throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        Main m = start(new File(args.length > 0 ? args[0] : "run"));
        m.server.echo = true;
        System.out.println(m.server.drain());
        long waitUntil = 0, next = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            String line = now >= waitUntil ? lines.poll() : null;
            if (line != null) {
                if (line.trim().equals("stop")) break;
                if (line.trim().matches("wait [0-9.]+")) {
                    waitUntil = now + (long) (Double.parseDouble(line.trim().substring(5)) * 1000);
                } else {
                    m.console(line);
                    m.server.scheduler.tick();
                }
            } else if (now >= next) {
                m.server.scheduler.tick();
                next = Math.max(next + 50, now - 1000);
            } else {
                Thread.sleep(Math.min(5, next - now));
            }
            m.server.drain();
        }
        m.stop();
        System.exit(0);
    }
}
