// Stand-in for Minecraft (the host, not served here): ChunkAccess.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
}
