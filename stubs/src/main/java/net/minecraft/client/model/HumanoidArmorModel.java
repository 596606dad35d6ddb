// Stand-in for Minecraft (the host, not served here): HumanoidArmorModel.
package net.minecraft.client.model;

public class HumanoidArmorModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.HumanoidModel<T> {
}
