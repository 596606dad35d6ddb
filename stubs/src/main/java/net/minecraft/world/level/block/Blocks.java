// Stand-in for Minecraft (the host, not served here): Blocks.
package net.minecraft.world.level.block;

public class Blocks {
}
