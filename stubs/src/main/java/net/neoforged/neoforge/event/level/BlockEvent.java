// Stand-in for NeoForge (the host, not served here): an event about a block in a level.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    /** Posted when a changed block is about to notify its neighbours. */
    public static class NeighborNotifyEvent extends BlockEvent {
        /**
         * Unlike NeoForge's, this cannot be canceled and has no notified sides.
         */
        public NeighborNotifyEvent(Level level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }
}
