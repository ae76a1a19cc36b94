// Stand-in of a Paper world (org.bukkit.World + WorldBorder): changed blocks in a map over flat ground (top at y=64), entities, a border.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Every world is generated flat on demand by type, with changed blocks kept in a map; chunks -1..1
 * start loaded, and any other chunk is created the first time getChunkAt asks for it, which fires
 * ChunkLoadEvent as a new chunk.
 */
final class SWorld implements World, WorldBorder {
    private record Pos(int x, int y, int z) {}
    record SChunk(SWorld world, int x, int z) implements Chunk {
        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return world; }
        @Override public Block getBlock(int bx, int by, int bz) { return world.getBlockAt(x * 16 + bx, by, z * 16 + bz); }
    }

    private final SServer server;
    private final String name;
    private final Environment env;
    private final UUID uid;
    private final Map<Pos, Material> blocks = new ConcurrentHashMap<>();
    private final Map<Long, SChunk> chunks = new ConcurrentHashMap<>();
    final List<SEntity> entities = new CopyOnWriteArrayList<>();
    private Location spawn;
    private double borderSize = 5.9999968E7;
    private Location borderCenter;

    SWorld(SServer server, String name, Environment env) {
        this.server = server;
        this.name = name;
        this.env = env;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes());
        this.spawn = new Location(this, 0.5, 65, 0.5);
        this.borderCenter = new Location(this, 0, 0, 0);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) chunks.put(key(x, z), new SChunk(this, x, z));
    }

    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    Material type(int x, int y, int z) {
        Material m = blocks.get(new Pos(x, y, z));
        if (m != null) return m;
        if (y > 64 || y < getMinHeight()) return Material.AIR;
        if (y == getMinHeight()) return Material.BEDROCK;
        return switch (env) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> y == 64 ? Material.GRASS_BLOCK : y > 60 ? Material.DIRT : Material.STONE;
        };
    }

    void set(int x, int y, int z, Material m) { blocks.put(new Pos(x, y, z), m); }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Environment getEnvironment() { return env; }
    @Override public int getMinHeight() { return env == Environment.NORMAL ? -64 : 0; }
    @Override public int getMaxHeight() { return env == Environment.NORMAL ? 320 : 256; }
    @Override public Block getBlockAt(int x, int y, int z) { return new SBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) if (!type(x, y, z).isAir()) return y;
        return getMinHeight();
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        SChunk c = chunks.get(key(x, z));
        if (c != null) return c;
        c = new SChunk(this, x, z);
        chunks.put(key(x, z), c);
        server.plugins.callEvent(new ChunkLoadEvent(c, true));
        return c;
    }

    @Override public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }
    @Override public CompletableFuture<Chunk> getChunkAtAsync(Location l) { return CompletableFuture.completedFuture(getChunkAt(l)); }
    @Override public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }

    @Override
    public List<Entity> getEntities() {
        List<Entity> r = new ArrayList<>(entities);
        r.addAll(getPlayers());
        return r;
    }

    @Override
    public List<LivingEntity> getLivingEntities() {
        List<LivingEntity> r = new ArrayList<>();
        for (Entity e : getEntities()) if (e instanceof LivingEntity l) r.add(l);
        return r;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> r = new ArrayList<>();
        for (Entity e : getEntities()) if (cls.isInstance(e)) r.add(cls.cast(e));
        return r;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        SEntity e;
        // Only text displays and living entities can be spawned, and every living class gets an
        // entity of type ZOMBIE; Paper spawns the requested type and supports many more classes.
        if (TextDisplay.class.isAssignableFrom(clazz)) e = new SEntity.Text(location);
        else if (LivingEntity.class.isAssignableFrom(clazz)) e = new SLiving(location, EntityType.ZOMBIE);
        else throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        T t = clazz.cast(e);
        if (function != null) function.accept(t);
        entities.add(e);
        return t;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        if (type == EntityType.TEXT_DISPLAY) return spawn(location, TextDisplay.class, null);
        if (!type.isAlive() || type == EntityType.PLAYER) throw new IllegalArgumentException("Cannot spawn " + type);
        SLiving e = new SLiving(location, type);
        entities.add(e);
        return e;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        SEntity.Dropped e = new SEntity.Dropped(location, item.clone());
        entities.add(e);
        return e;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> r = new ArrayList<>();
        for (SPlayer p : server.online) if (p.getWorld() == this) r.add(p);
        return r;
    }

    @Override public Location getSpawnLocation() { return spawn.clone(); }
    @Override public WorldBorder getWorldBorder() { return this; }
    @Override public double getSize() { return borderSize; }

    @Override
    public boolean isInside(Location l) {
        double r = borderSize / 2;
        return l.getWorld() == this && Math.abs(l.getX() - borderCenter.getX()) <= r && Math.abs(l.getZ() - borderCenter.getZ()) <= r;
    }

    @Override public String toString() { return "CraftWorld{name=" + name + "}"; }
}
