// Stand-in for Minecraft (the host, not served here): BlockState.
package net.minecraft.world.level.block.state;

public abstract class BlockState {
}
