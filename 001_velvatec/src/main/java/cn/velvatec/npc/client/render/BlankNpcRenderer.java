/*
 * Draws a BlankNpcEntity in one of two ways. The first is the vanilla humanoid player-model path,
 * with armor and held-item layers. The second is used when the entity is animatable and its
 * current model index is registered in ModelOrigin's origin map: it goes through ModelRenderingKt
 * and adds a separate equipment pass. render makes this choice again on every frame. After either
 * path, a debug search score is drawn as a raised name tag if NpcSearchDebugRenderer has one for
 * the entity id. getTextureLocation serves both paths and falls back to the default NPC texture.
 */
package cn.velvatec.npc.client.render;

import cn.velvatec.animation.AnimationEntityAnimatable;
import cn.velvatec.model.ModelDefaultHumanoid;
import cn.velvatec.model.equipment.renderer.ModelEquipmentRenderer;
import cn.velvatec.model.origin.ModelOrigin;
import cn.velvatec.model.renderer.core.ModelRenderingKt;
import cn.velvatec.npc.client.debug.NpcSearchDebugRenderer;
import cn.velvatec.npc.entity.BlankNpcEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class BlankNpcRenderer extends MobRenderer<BlankNpcEntity, HumanoidModel<BlankNpcEntity>> {
  /**
   * Upward shift in blocks applied inside a pushed pose, so the score tag sits 0.35 above where
   * renderNameTag would otherwise place it.
   */
  private static final double SEARCH_SCORE_NAME_TAG_OFFSET = 0.35;

  private final ModelEquipmentRenderer equipmentRenderer;

  public BlankNpcRenderer(EntityRendererProvider.Context ctx) {
    // Uses the baked player layer as the base model and a shadow radius of 0.5.
    super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5f);
    HumanoidArmorModel<BlankNpcEntity> innerArmorModel =
        new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR));
    HumanoidArmorModel<BlankNpcEntity> outerArmorModel =
        new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));
    addLayer(
        new HumanoidArmorLayer<>(
            this, innerArmorModel, outerArmorModel, ctx.getModelManager()));
    addLayer(new ItemInHandLayer<>(this, ctx.getItemInHandRenderer()));
    // Shares the same inner and outer armor models as the armor layer and adds the armor-trim
    // atlas. It is used only on the model path, where super.render and therefore the registered
    // layers never run.
    this.equipmentRenderer = new ModelEquipmentRenderer(
        ctx.getItemInHandRenderer(),
        innerArmorModel,
        outerArmorModel,
        ctx.getModelManager().getAtlas(Sheets.ARMOR_TRIMS_SHEET));
  }

  @Override
  public void render(
      BlankNpcEntity entity,
      float entityYaw,
      float partialTick,
      @NotNull PoseStack poseStack,
      @NotNull MultiBufferSource buffer,
      int packedLight) {
    if (shouldRenderWithSparkModel(entity)) {
      renderSparkModel(entity, partialTick, poseStack, buffer, packedLight);
    } else {
      super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
    // Runs after both branches, so the score tag appears whichever way the body was drawn.
    renderSearchScore(entity, partialTick, poseStack, buffer, packedLight);
  }

  /**
   * True only if all of these hold: the entity is animatable, its controller currently has a
   * model, and that model's index is a key in the origin map. Any null along the way selects the
   * vanilla path.
   */
  private boolean shouldRenderWithSparkModel(BlankNpcEntity entity) {
    var animatable = asAnimatable(entity);
    if (animatable == null) {
      return false;
    }
    var modelInstance = animatable.getModelController().getModel();
    if (modelInstance == null) {
      return false;
    }
    var modelIndex = modelInstance.getIndex();
    return ModelOrigin.Companion.getORIGINS().containsKey(modelIndex);
  }

  private void renderSparkModel(
      BlankNpcEntity entity,
      float partialTick,
      @NotNull PoseStack poseStack,
      @NotNull MultiBufferSource buffer,
      int packedLight) {
    var animatable = asAnimatable(entity);
    if (animatable == null) {
      return;
    }
    // Translucent entity buffer bound to the same texture that getTextureLocation would give the
    // vanilla path.
    VertexConsumer vb = buffer.getBuffer(RenderType.entityTranslucent(getTextureLocation(entity)));
    // Overlay is derived the same way MobRenderer derives it, from the white-flash progress, so
    // hurt tinting still applies here.
    int overlay = getOverlayCoords(entity, getWhiteOverlayProgress(entity, partialTick));
    // Only the normal matrix of the current pose is passed, not the full pose.
    ModelRenderingKt.render(
        animatable,
        poseStack.last().normal(),
        vb,
        packedLight,
        overlay,
        -1,
        partialTick);
    // Equipment is drawn separately because the armor and held-item layers added in the
    // constructor are skipped on this path.
    equipmentRenderer.renderAll(entity, partialTick, buffer, packedLight);
  }

  private void renderSearchScore(
      BlankNpcEntity entity,
      float partialTick,
      @NotNull PoseStack poseStack,
      @NotNull MultiBufferSource buffer,
      int packedLight) {
    // A null result means no score exists for this entity id, and nothing is drawn.
    Component scoreText = NpcSearchDebugRenderer.scoreText(entity.getId());
    if (scoreText == null) {
      return;
    }
    // Push and pop keep the 0.35 lift from affecting anything rendered after the tag.
    poseStack.pushPose();
    poseStack.translate(0.0, SEARCH_SCORE_NAME_TAG_OFFSET, 0.0);
    renderNameTag(entity, scoreText, poseStack, buffer, packedLight, partialTick);
    poseStack.popPose();
  }

  @Override
  public @NotNull ResourceLocation getTextureLocation(BlankNpcEntity entity) {
    var animatable = asAnimatable(entity);
    if (animatable == null) {
      return ModelDefaultHumanoid.getNpcTexture();
    }
    var modelInstance = animatable.getModelController().getModel();
    if (modelInstance == null || ModelDefaultHumanoid.isDefault(modelInstance.getIndex())) {
      return ModelDefaultHumanoid.getNpcTexture();
    }
    return animatable.getModelController().getTextureLocation();
  }

  private AnimationEntityAnimatable<?> asAnimatable(BlankNpcEntity entity) {
    if (entity instanceof AnimationEntityAnimatable<?> animatable) {
      return animatable;
    }
    return null;
  }
}
