// Stand-in for Minecraft (the host, not served here): IronGolem.
package net.minecraft.world.entity.animal;

public class IronGolem extends net.minecraft.world.entity.PathfinderMob {
}
