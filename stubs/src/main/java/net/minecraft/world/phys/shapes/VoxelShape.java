// Stand-in for Minecraft (the host, not served here): VoxelShape.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
