// Stand-in for Minecraft (the host, not served here): Level.
package net.minecraft.world.level;

public abstract class Level implements net.minecraft.world.level.BlockGetter {
}
