// Stand-in for Minecraft (the host, not served here): ProjectileUtil.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
