// Stand-in for Minecraft (the host, not served here): Container.
package net.minecraft.world;

public interface Container {
}
