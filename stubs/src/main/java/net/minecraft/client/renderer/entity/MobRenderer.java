// Stand-in for Minecraft (the host, not served here): MobRenderer.
package net.minecraft.client.renderer.entity;

public abstract class MobRenderer<T extends net.minecraft.world.entity.Mob, M extends net.minecraft.client.model.EntityModel<T>> extends net.minecraft.client.renderer.entity.LivingEntityRenderer<T, M> {
}
