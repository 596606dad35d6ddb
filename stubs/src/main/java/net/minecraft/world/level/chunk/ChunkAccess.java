// Stand-in for Minecraft (the host, not served here): a chunk of a level, read through the level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkAccess implements BlockGetter {
    private final Level level;
    private final int x;
    private final int z;

    public ChunkAccess(Level level, int x, int z) {
        this.level = level;
        this.x = x;
        this.z = z;
    }

    public Level getLevel() { return level; }
    public int getPosX() { return x; }
    public int getPosZ() { return z; }
    /**
     * Reads the level itself; any position is accepted.
     */
    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
}
