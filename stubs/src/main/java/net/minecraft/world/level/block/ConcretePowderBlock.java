// Stand-in for Minecraft (the host, not served here): ConcretePowderBlock.
package net.minecraft.world.level.block;

public class ConcretePowderBlock extends Block {
}
