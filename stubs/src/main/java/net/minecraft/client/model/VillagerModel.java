// Stand-in for Minecraft (the host, not served here): the villager model.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class VillagerModel<T extends Entity> extends HierarchicalModel<T> implements HeadedModel {
    private final ModelPart root;
    private final ModelPart head;

    public VillagerModel(ModelPart root) {
        this.root = root;
        this.head = root.hasChild("head") ? root.getChild("head") : root;
    }

    @Override public ModelPart root() { return root; }
    @Override public ModelPart getHead() { return head; }
    /**
     * Moves no part here, unlike Minecraft, where the villager's head turns and legs swing.
     */
    @Override public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}
}
