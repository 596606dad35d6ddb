/*
 * Hooks the start of player rendering to decide, each frame, whether the vanilla player model
 * draws or a custom model replaces it. render reads the entity's current model. For animated
 * players it shifts the pose stack so vanilla drawing follows the visible mesh. For default player
 * models it first swaps to the slim or wide index that matches the skin. Non-player models listed
 * in ModelOrigin's ORIGINS are drawn here with equipment, and vanilla drawing is cancelled. The
 * equipment renderer is built lazily, and setupRotations can be rerouted to the parent class's
 * version.
 */
package cn.velvatec.model.mixin.vanilla.renderer;

import cn.velvatec.model.ModelDefaultHumanoid;
import cn.velvatec.model.ModelIndex;
import cn.velvatec.model.ModelInstance;
import cn.velvatec.model.equipment.renderer.ModelEquipmentRenderer;
import cn.velvatec.model.origin.ModelOrigin;
import cn.velvatec.model.renderer.core.ModelRenderingKt;
import cn.velvatec.model.vanilla.VanillaModelBridge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@SuppressWarnings({"unchecked"})
@Mixin(PlayerRenderer.class)
public abstract class VanillaPlayerRendererMixin extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    // Cached equipment renderer, null until the first custom non-player draw asks for it through
    // dbe$equipmentRenderer().
    @Unique
    private ModelEquipmentRenderer dbe$equipmentRenderer;

    public VanillaPlayerRendererMixin(EntityRendererProvider.Context context, PlayerModel<AbstractClientPlayer> model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    @Shadow
    @Override
    public abstract ResourceLocation getTextureLocation(AbstractClientPlayer playerEntity);

    // Runs before vanilla render. Returning without ci.cancel() lets the vanilla player model
    // draw, with any pose changes made here; cancelling replaces it entirely.
    @Inject(method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"), cancellable = true)
    private void render(AbstractClientPlayer entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        var animatable = entity;
        ModelInstance model = animatable.getModelController().getModel();

        // With no model assigned, vanilla rendering proceeds untouched.
        if (model == null) {
            return;
        }

        ModelIndex modelIndex = model.getIndex();

        if (ModelDefaultHumanoid.isAnimatedPlayer(modelIndex)) {
            // Move the vanilla rendering to where the animated mesh is visibly placed
            Vec3 base = entity.getPosition(partialTicks);
            // The offset is visible minus base, e.g. base (10, 64, 5) and visible (10.5, 64, 5)
            // give a translate of (0.5, 0, 0), applied before vanilla draws.
            Vec3 visible = entity.getAnimationController().getVisibleMeshWorldPositionInterpolated(partialTicks, base);
            Vec3 offset = visible.subtract(base);
            poseStack.translate(offset.x, offset.y, offset.z);
            return;
        }

        if (ModelDefaultHumanoid.isPlayerDefaultModel(modelIndex)) {
            // Picks the slim index when the skin model is SLIM, otherwise the wide one.
            var targetModelIndex = ModelDefaultHumanoid.loadedPlayerSkinIndex(entity.getSkin().model() == PlayerSkin.Model.SLIM);
            // setModel is only called when the index differs, and the model is read again
            // afterwards because the controller now holds a different instance; null after the
            // switch falls back to vanilla.
            if (!modelIndex.equals(targetModelIndex)) {
                animatable.getModelController().setModel(targetModelIndex);
                model = animatable.getModelController().getModel();

                if (model == null) {
                    return;
                }

                modelIndex = model.getIndex();
            }

            // The player's skin texture is copied into the controller on every frame for default
            // models, not just when the index switches.
            animatable.getModelController().setTextureLocation(getTextureLocation(entity));
        }

        if (ModelDefaultHumanoid.isPlayerVanilla(modelIndex)) {
            return;
        }

        // modelIndex may have changed in the default-model branch, so it is checked again; here
        // vanilla draws without the mesh offset.
        if (ModelDefaultHumanoid.isAnimatedPlayer(modelIndex)) {
            return;
        }

        // Player indices that reach this point also fall through to vanilla; only non-player
        // indices registered in ORIGINS are drawn here.
        if (!modelIndex.isPlayer()) {
            if (!ModelOrigin.Companion.getORIGINS().containsKey(modelIndex)) {
                return;
            }

            // Uses the controller's texture rather than getTextureLocation, since that is only
            // synced for default player models.
            var vb = buffer.getBuffer(RenderType.entityTranslucent(animatable.getModelController().getTextureLocation()));
            ModelRenderingKt.render(animatable, poseStack.last().normal(), vb, packedLight, getOverlayCoords(entity, getWhiteOverlayProgress(entity, partialTicks)), -1, partialTicks);

            dbe$equipmentRenderer().renderAll(entity, partialTicks, buffer, packedLight);

            // Cancelling stops the vanilla player model from also drawing over the custom model
            // and equipment.
            ci.cancel();
        }
    }

    // Builds the renderer on first use, from the item-in-hand renderer, inner and outer armor
    // models baked from the player armor layers, and the armor trims atlas; later calls reuse it.
    @Unique
    private ModelEquipmentRenderer dbe$equipmentRenderer() {
        if (dbe$equipmentRenderer == null) {
            var minecraft = Minecraft.getInstance();

            var innerArmorModel = new HumanoidArmorModel<AbstractClientPlayer>(minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER_INNER_ARMOR));
            var outerArmorModel = new HumanoidArmorModel<AbstractClientPlayer>(minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));

            dbe$equipmentRenderer = new ModelEquipmentRenderer(
                    minecraft.getEntityRenderDispatcher().getItemInHandRenderer(),
                    innerArmorModel,
                    outerArmorModel,
                    minecraft.getModelManager().getAtlas(Sheets.ARMOR_TRIMS_SHEET)
            );
        }

        return dbe$equipmentRenderer;
    }

    // When the bridge reports a switch to animation, LivingEntityRenderer's setupRotations runs
    // instead and PlayerRenderer's own version is skipped via cancel.
    @Inject(method = "setupRotations(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V", at = @At("HEAD"), cancellable = true)
    private void rot(AbstractClientPlayer entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale, CallbackInfo ci) {
        if (VanillaModelBridge.shouldSwitchToAnim(entity)) {
            super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
            ci.cancel();
        }
    }
}
