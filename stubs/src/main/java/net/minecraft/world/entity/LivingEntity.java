// Stand-in for Minecraft (the host, not served here): LivingEntity.
package net.minecraft.world.entity;

public abstract class LivingEntity extends net.minecraft.world.entity.Entity {
}
