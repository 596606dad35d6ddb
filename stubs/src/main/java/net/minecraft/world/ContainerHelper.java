// Stand-in for Minecraft (the host, not served here): ContainerHelper.
package net.minecraft.world;

public class ContainerHelper {
}
