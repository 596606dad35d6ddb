// Stand-in for Minecraft (the host, not served here): BlockGetter.
package net.minecraft.world.level;

public interface BlockGetter {
}
