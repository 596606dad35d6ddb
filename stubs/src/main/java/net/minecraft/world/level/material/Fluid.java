// Stand-in for Minecraft (the host, not served here): a kind of fluid.
package net.minecraft.world.level.material;

public class Fluid {
}
