// Stand-in for Minecraft (the host, not served here): the player model and its outer layers.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Outer layers never follow the limbs here, since setupAnim is not overridden, unlike Minecraft,
 * which copies each limb's pose onto its sleeve, pants or jacket.
 */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderType::entityTranslucent);
        this.slim = slim;
        this.leftSleeve = child(root, "left_sleeve");
        this.rightSleeve = child(root, "right_sleeve");
        this.leftPants = child(root, "left_pants");
        this.rightPants = child(root, "right_pants");
        this.jacket = child(root, "jacket");
    }

    @Override
    public void setAllVisible(boolean visible) {
        super.setAllVisible(visible);
        leftSleeve.visible = rightSleeve.visible = leftPants.visible = rightPants.visible = jacket.visible = visible;
    }
}
