// Stand-in of the Paper API (org.bukkit.World), written from this plug-in's calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public interface World extends WorldInfo {
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    int getHighestBlockYAt(int x, int z);
    Chunk getChunkAt(int x, int z);
    Chunk getChunkAt(Location location);
    CompletableFuture<Chunk> getChunkAtAsync(Location location);
    Chunk[] getLoadedChunks();
    List<Entity> getEntities();
    List<LivingEntity> getLivingEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
    Entity spawnEntity(Location location, EntityType type);
    Item dropItemNaturally(Location location, ItemStack item);
    List<Player> getPlayers();
    Location getSpawnLocation();
    WorldBorder getWorldBorder();

    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }
}
