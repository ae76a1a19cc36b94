// Stand-in of the Paper API (org.bukkit.entity.Entity), written from this plug-in's calls.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends Metadatable, CommandSender, Nameable, PersistentDataHolder {
    EntityType getType();
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    boolean teleport(Location location);
    CompletableFuture<Boolean> teleportAsync(Location location);
    void remove();
    boolean isDead();
    void setPersistent(boolean persistent);
    void setFireTicks(int ticks);
}
