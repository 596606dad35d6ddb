// Stand-in for Minecraft (the host, not served here): Pig.
package net.minecraft.world.entity.animal;

public class Pig extends net.minecraft.world.entity.PathfinderMob {
}
