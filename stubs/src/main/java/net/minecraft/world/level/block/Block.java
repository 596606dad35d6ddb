// Stand-in for Minecraft (the host, not served here): Block.
package net.minecraft.world.level.block;

public class Block {
}
