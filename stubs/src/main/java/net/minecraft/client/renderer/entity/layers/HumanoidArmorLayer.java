// Stand-in for Minecraft (the host, not served here): HumanoidArmorLayer.
package net.minecraft.client.renderer.entity.layers;

public class HumanoidArmorLayer<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.HumanoidModel<T>, A extends net.minecraft.client.model.HumanoidModel<T>> extends net.minecraft.client.renderer.entity.layers.RenderLayer<T, M> {
}
