// Stand-in for Minecraft (the host, not served here): EntityHitResult.
package net.minecraft.world.phys;

public class EntityHitResult extends net.minecraft.world.phys.HitResult {
}
