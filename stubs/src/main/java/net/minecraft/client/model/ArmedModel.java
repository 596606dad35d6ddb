// Stand-in for Minecraft (the host, not served here): a model with arms that hold items.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.HumanoidArm;

public interface ArmedModel {
    void translateToHand(HumanoidArm side, PoseStack poseStack);
}
