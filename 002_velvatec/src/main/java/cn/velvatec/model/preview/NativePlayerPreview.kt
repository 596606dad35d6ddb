/*
 * Draws a vanilla player model in a GUI, posed from the bone poses of a ModelInstance. The
 * PlayerModel is rebuilt only when the skin switches between slim and wide arms. On each render,
 * six named bones drive the matching vanilla parts through their bone matrix at partialTick,
 * relative to each part's initial pose. The outer skin layers then copy their base parts, and the
 * model is drawn full-bright with the skin texture.
 */
package cn.velvatec.model.preview

import cn.velvatec.model.ModelInstance
import cn.velvatec.model.vanilla.NativeHumanoidPose
import cn.velvatec.model.vanilla.VanillaModelBridge
import cn.velvatec.model.vanilla.VanillaTransformModelPart
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.model.PlayerModel
import net.minecraft.client.model.geom.ModelLayers
import net.minecraft.client.renderer.LightTexture
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.client.resources.PlayerSkin
import net.minecraft.world.entity.LivingEntity

internal class NativePlayerPreview {
    private var skinModel: PlayerSkin.Model? = null
    internal var body: PlayerModel<LivingEntity>? = null
        private set

    fun render(graphics: GuiGraphics, source: ModelInstance, skin: PlayerSkin, partialTick: Float) {
        // skinModel starts null, so the first render always bakes a model.
        if (skinModel != skin.model()) {
            val slim = skin.model() == PlayerSkin.Model.SLIM
            body = PlayerModel(Minecraft.getInstance().entityModels.bakeLayer(if (slim) ModelLayers.PLAYER_SLIM else ModelLayers.PLAYER), slim)
            skinModel = skin.model()
        }
        val model = requireNotNull(body).apply { young = false }
        // The vanilla body part reads the bone named "waist"; every part must be a
        // VanillaTransformModelPart, or the cast below throws.
        listOf("head" to model.head, "waist" to model.body, "leftArm" to model.leftArm, "rightArm" to model.rightArm, "leftLeg" to model.leftLeg, "rightLeg" to model.rightLeg).forEach { (name, part) ->
            VanillaModelBridge.resetNativePart(part)
            part.resetPose()
            val initial = part.initialPose
            (part as VanillaTransformModelPart).animatedPlayerTransform = NativeHumanoidPose.partMatrix(source.pose.getBonePose(name).getSpaceBoneMatrix(partialTick), initial.x, initial.y, initial.z)
        }
        // These copies run after the loop, so each outer layer picks up its base part's freshly
        // reset pose.
        model.hat.copyFrom(model.head)
        model.jacket.copyFrom(model.body)
        model.leftSleeve.copyFrom(model.leftArm)
        model.rightSleeve.copyFrom(model.rightArm)
        model.leftPants.copyFrom(model.leftLeg)
        model.rightPants.copyFrom(model.rightLeg)
        val pose = graphics.pose()
        pose.pushPose()
        try {
            pose.translate(0f, 1.5f, 0f)
            // Mirrors X and Y after the 1.5 shift, matching entity model space where Y points
            // down.
            pose.scale(-1f, -1f, 1f)
            model.renderToBuffer(pose, graphics.bufferSource().getBuffer(RenderType.entityTranslucent(skin.texture())), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF.toInt())
        } finally {
            pose.popPose()
        }
    }
}
