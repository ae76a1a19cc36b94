// Stand-in of the Paper server's offline-player record (org.bukkit.OfflinePlayer): op flag, granted permissions, last place.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class SOffline implements OfflinePlayer {
    private final SServer server;
    private final UUID uuid;
    final String name;
    volatile boolean op;
    final Map<String, Boolean> granted = new ConcurrentHashMap<>();
    volatile long firstPlayed, lastSeen;
    Location lastLocation;
    org.bukkit.inventory.ItemStack[] inventory, enderChest; // kept from quit to join, as a server's player data

    SOffline(SServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    @Override public boolean isOnline() { return getPlayer() != null; }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public Player getPlayer() { return server.getPlayer(uuid); }
    @Override public boolean hasPlayedBefore() { return firstPlayed > 0; }
    @Override public long getLastSeen() { return isOnline() ? System.currentTimeMillis() : lastSeen; }
    @Override public boolean isOp() { return op; }
    /**
     * This equals rejects any Player, while CraftBukkit's offline player equals every
     * OfflinePlayer with the same UUID, online ones included.
     */
    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && !(o instanceof Player) && p.getUniqueId().equals(uuid); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return "SOffline{name=" + name + "}"; }
}
