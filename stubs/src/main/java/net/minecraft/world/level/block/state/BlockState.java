// Stand-in for Minecraft (the host, not served here): a block in one of its states.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }
    public boolean is(Block block) { return this.block == block; }
    public boolean isAir() { return block == Blocks.AIR; }
    /**
     * These follow only whether the block is air; Minecraft reads them from each block's
     * properties.
     */
    public boolean isSolid() { return !isAir(); }
    public boolean canOcclude() { return !isAir(); }
    public boolean blocksMotion() { return !isAir(); }
    /**
     * Every tag test fails here; Minecraft checks the block's tags.
     */
    public boolean is(net.minecraft.tags.TagKey<Block> tag) { return false; }
    public boolean isStickyBlock() { return false; }
    public boolean isSlimeBlock() { return false; }
    public float getFriction(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.Entity entity) { return 0.6F; }

    public boolean canBeReplaced() { return isAir(); }
    public boolean isCollisionShapeFullBlock(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return !isAir(); }
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return isAir() ? net.minecraft.world.phys.shapes.Shapes.empty() : net.minecraft.world.phys.shapes.Shapes.block();
    }

    public FluidState getFluidState() { return FluidState.EMPTY; }
    @Override public String toString() { return "Block{" + block + "}"; }
}
