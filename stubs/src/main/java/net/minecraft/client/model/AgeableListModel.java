// Stand-in for Minecraft (the host, not served here): a model made of head parts and body parts.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> {
    protected abstract Iterable<ModelPart> headParts();
    protected abstract Iterable<ModelPart> bodyParts();

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        // Ignores young here; Minecraft scales baby parts.
        headParts().forEach(part -> part.render(poseStack, buffer, packedLight, packedOverlay, color));
        bodyParts().forEach(part -> part.render(poseStack, buffer, packedLight, packedOverlay, color));
    }
}
