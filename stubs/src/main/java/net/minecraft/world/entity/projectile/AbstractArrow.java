// Stand-in for Minecraft (the host, not served here): AbstractArrow.
package net.minecraft.world.entity.projectile;

public abstract class AbstractArrow extends net.minecraft.world.entity.projectile.Projectile {
}
