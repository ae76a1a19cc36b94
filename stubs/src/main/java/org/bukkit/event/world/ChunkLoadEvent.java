// Stand-in of Bukkit's ChunkLoadEvent, from this plug-in's calls.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkLoadEvent extends ChunkEvent {
    private static final HandlerList H = new HandlerList();
    public static HandlerList getHandlerList() { return H; }
    /**
     * No isNewChunk getter reads this in the stub, unlike Bukkit.
     */
    private final boolean newChunk;

    public ChunkLoadEvent(Chunk chunk, boolean newChunk) { super(chunk); this.newChunk = newChunk; }

}
