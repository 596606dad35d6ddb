// Stand-in for Minecraft (the host, not served here): Shapes.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
