// Stand-in of Paper entities (org.bukkit.entity.Entity): place, metadata, persistent data; text displays (printed as seen) and dropped items.
package standin;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import standin.inv.StandinDataContainer;

abstract class SEntity implements org.bukkit.entity.Entity {
    final UUID uuid;
    final EntityType type;
    Location location;
    volatile boolean removed;
    private boolean persistent = true;
    private int fireTicks;
    private Component customName;
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final PersistentDataContainer pdc = new StandinDataContainer();

    SEntity(UUID uuid, Location location, EntityType type) {
        this.uuid = uuid;
        this.location = location.clone();
        this.type = type;
    }

    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public UUID getUniqueId() { return uuid; }

    @Override
    public boolean teleport(Location to) {
        SWorld from = (SWorld) getWorld();
        location = to.clone();
        // This teleport always returns true and fires no event. Paper's refuses, returning false,
        // for an entity that is removed or carries passengers.
        if (from != to.getWorld() && from.entities.remove(this)) ((SWorld) to.getWorld()).entities.add(this);
        return true;
    }

    @Override public CompletableFuture<Boolean> teleportAsync(Location to) { return CompletableFuture.completedFuture(teleport(to)); }

    @Override
    public void remove() {
        removed = true;
        ((SWorld) getWorld()).entities.remove(this);
    }

    @Override public boolean isDead() { return removed; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    /**
     * Fire ticks are only stored. Nothing counts them down or deals burn damage, as a running
     * server would each tick.
     */
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public Component customName() { return customName; }
    @Override public void customName(Component name) { customName = name; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    @Override public void sendMessage(String message) {}
    @Override public Server getServer() { return SServer.get(); }

    @Override
    public String getName() {
        if (customName != null) return SServer.plain(customName);
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    /**
     * Every permission is false for a non-op entity. On a real server, a permission registered
     * with default true holds even for a non-op.
     */
    @Override public boolean hasPermission(String name) { return isOp(); }
    @Override public boolean isOp() { return false; }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> l = metadata.computeIfAbsent(key, k -> new java.util.concurrent.CopyOnWriteArrayList<>());
        l.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        l.add(value);
    }

    @Override public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }

    @Override public String toString() { return getClass().getSimpleName() + "{" + getName() + "}"; }

    static final class Text extends SEntity implements TextDisplay {
        private Component text = Component.empty();
        private Billboard billboard = Billboard.FIXED;
        private float viewRange = 1f;
        private TextAlignment alignment = TextAlignment.CENTER;
        private boolean seeThrough, shadowed;

        Text(Location location) { super(UUID.randomUUID(), location, EntityType.TEXT_DISPLAY); }

        @Override public Component text() { return text; }
        // what a player near it sees: printed when it appears or its text changes, and when it is removed
        @Override
        public void text(Component text) {
            String before = SServer.plain(this.text);
            this.text = text == null ? Component.empty() : text;
            if (!SServer.plain(this.text).equals(before)) SServer.get().out(where("") + SServer.plain(this.text));
        }

        @Override
        public void remove() {
            if (!removed) SServer.get().out(where(" removed") + SServer.plain(text));
            super.remove();
        }

        private String where(String what) {
            DecimalFormat f = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
            return "[hologram " + getWorld().getName() + " " + f.format(location.getX()) + " " + f.format(location.getY()) + " "
                    + f.format(location.getZ()) + what + "] ";
        }
        @Override public void setBillboard(Billboard billboard) { this.billboard = billboard; }
        @Override public void setViewRange(float range) { viewRange = range; }
        @Override public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
        @Override public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
        @Override public void setShadowed(boolean shadow) { shadowed = shadow; }
    }

    static final class Dropped extends SEntity implements Item {
        private final ItemStack stack;

        Dropped(Location location, ItemStack stack) {
            super(UUID.randomUUID(), location, EntityType.ITEM);
            this.stack = stack;
        }
    }
}
