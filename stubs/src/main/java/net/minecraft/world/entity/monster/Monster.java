// Stand-in for Minecraft (the host, not served here): Monster.
package net.minecraft.world.entity.monster;

public abstract class Monster extends net.minecraft.world.entity.PathfinderMob {
}
