// Stand-in for Minecraft (the host, not served here): the illager model.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.monster.AbstractIllager;

public class IllagerModel<T extends AbstractIllager> extends HierarchicalModel<T> implements ArmedModel, HeadedModel {
    private final ModelPart root;
    private final ModelPart head;

    public IllagerModel(ModelPart root) {
        this.root = root;
        this.head = root.hasChild("head") ? root.getChild("head") : root;
    }

    @Override public ModelPart root() { return root; }
    @Override public ModelPart getHead() { return head; }
    /**
     * Poses nothing and leaves the pose stack unmoved here, unlike Minecraft, where the illager
     * animates and translates to its arm.
     */
    @Override public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}
    @Override public void translateToHand(HumanoidArm side, PoseStack poseStack) {}
}
