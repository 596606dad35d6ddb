// Stand-in for Minecraft (the host, not served here): Arrow.
package net.minecraft.world.entity.projectile;

public class Arrow extends net.minecraft.world.entity.projectile.AbstractArrow {
}
