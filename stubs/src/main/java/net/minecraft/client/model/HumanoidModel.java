// Stand-in for Minecraft (the host, not served here): the humanoid model and its parts.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends AgeableListModel<T> implements ArmedModel, HeadedModel {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;
    public float swimAmount;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::entityCutoutNoCull);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        // The renderType argument is ignored here, because the no-argument super call keeps
        // entityCutoutNoCull, unlike Minecraft, which hands the given function on to the parent
        // model.
        super();
        this.head = child(root, "head");
        this.hat = child(root, "hat");
        this.body = child(root, "body");
        this.rightArm = child(root, "right_arm");
        this.leftArm = child(root, "left_arm");
        this.rightLeg = child(root, "right_leg");
        this.leftLeg = child(root, "left_leg");
    }

    /** The named child, or an empty part where the baked layer has none (the stand-in bakes none). */
    protected static ModelPart child(ModelPart root, String name) {
        return root.hasChild(name) ? root.getChild(name) : new ModelPart(List.of(), java.util.Map.of());
    }

    @Override protected Iterable<ModelPart> headParts() { return List.of(head); }
    @Override protected Iterable<ModelPart> bodyParts() { return List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat); }
    @Override public ModelPart getHead() { return head; }

    /**
     * Only the head and hat turn in this stub, unlike Minecraft, where setupAnim also swings arms
     * and legs and applies crouching and the arm poses.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * ((float) Math.PI / 180F);
        head.xRot = headPitch * ((float) Math.PI / 180F);
        hat.copyFrom(head);
    }

    public void copyPropertiesTo(HumanoidModel<T> model) {
        super.copyPropertiesTo(model);
        model.leftArmPose = leftArmPose;
        model.rightArmPose = rightArmPose;
        model.crouching = crouching;
        model.head.copyFrom(head);
        model.hat.copyFrom(hat);
        model.body.copyFrom(body);
        model.rightArm.copyFrom(rightArm);
        model.leftArm.copyFrom(leftArm);
        model.rightLeg.copyFrom(rightLeg);
        model.leftLeg.copyFrom(leftLeg);
    }

    public void setAllVisible(boolean visible) {
        head.visible = hat.visible = body.visible = rightArm.visible = leftArm.visible = rightLeg.visible = leftLeg.visible = visible;
    }

    protected ModelPart getArm(HumanoidArm side) { return side == HumanoidArm.LEFT ? leftArm : rightArm; }

    @Override public void translateToHand(HumanoidArm side, PoseStack poseStack) { getArm(side).translateAndRotate(poseStack); }

    public enum ArmPose {
        EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH;
    }
}
