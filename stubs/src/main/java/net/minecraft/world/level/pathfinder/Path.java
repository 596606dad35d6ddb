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
    /**
     * Always true here, and the end node is the target whatever the nodes; Minecraft checks the
     * last node.
     */
    public boolean canReach() { return true; }
    public BlockPos getEndNode() { return target; }

    // The nodes of the path in walking order (the target alone when none are given), and the next to reach.
    private java.util.List<BlockPos> nodes = java.util.List.of();
    private int nextNodeIndex;
    public Path(java.util.List<BlockPos> nodes, BlockPos target) { this(target); this.nodes = java.util.List.copyOf(nodes); }
    public int getNodeCount() { return nodes.size(); }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public void setNextNodeIndex(int index) { nextNodeIndex = index; }
    public BlockPos getNodePos(int index) { return nodes.get(index); }
    /** Where an entity of this width stands on the node: the node's corner moved by half the rounded-up width. */
    public net.minecraft.world.phys.Vec3 getEntityPosAtNode(net.minecraft.world.entity.Entity entity, int index) {
        BlockPos node = nodes.get(index);
        double offset = (int) (entity.getBbWidth() + 1.0F) * 0.5;
        return new net.minecraft.world.phys.Vec3(node.getX() + offset, node.getY(), node.getZ() + offset);
    }
}
