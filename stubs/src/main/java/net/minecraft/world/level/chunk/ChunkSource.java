// Stand-in for Minecraft (the host, not served here): a level's chunks; the stand-in level counts
// the chunks that hold a set block as loaded.
package net.minecraft.world.level.chunk;

import java.util.function.IntSupplier;

public class ChunkSource {
    private final IntSupplier loadedChunks;

    public ChunkSource(IntSupplier loadedChunks) {
        this.loadedChunks = loadedChunks;
    }

    public int getLoadedChunksCount() { return loadedChunks.getAsInt(); }
}
