// Stand-in for Minecraft (the host, not served here): a found path, ending at a target.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public final class Path {
    private final BlockPos target;
    private boolean done;

    public Path(BlockPos target) {
        this.target = target;
    }

    public BlockPos getTarget() { return target; }
    public boolean isDone() { return done; }
    public void setDone() { done = true; }
    public boolean canReach() { return true; }
    public BlockPos getEndNode() { return target; }
}
