// Stand-in for Minecraft (the host, not served here): ColoredFallingBlock.
package net.minecraft.world.level.block;

public class ColoredFallingBlock extends Block {
}
