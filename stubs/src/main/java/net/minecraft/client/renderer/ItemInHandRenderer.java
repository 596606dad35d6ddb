// Stand-in for Minecraft (the host, not served here): draws items in hands; the stand-in draws nothing.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
    public void renderItem(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.item.ItemDisplayContext context, boolean leftHand, com.mojang.blaze3d.vertex.PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {}
}
