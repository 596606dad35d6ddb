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
    public boolean isSolid() { return !isAir(); }
    public boolean canOcclude() { return !isAir(); }
    public FluidState getFluidState() { return FluidState.EMPTY; }
    @Override public String toString() { return "Block{" + block + "}"; }
}
