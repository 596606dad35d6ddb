// Stand-in for Minecraft (the host, not served here): ProjectileDeflection.
package net.minecraft.world.entity.projectile;

public interface ProjectileDeflection {
}
