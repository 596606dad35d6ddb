// Stand-in for Minecraft (the host, not served here): PathfinderMob.
package net.minecraft.world.entity;

public abstract class PathfinderMob extends net.minecraft.world.entity.Mob {
}
