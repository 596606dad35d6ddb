// Stand-in for Minecraft (the host, not served here): Projectile.
package net.minecraft.world.entity.projectile;

public abstract class Projectile extends net.minecraft.world.entity.Entity {
}
