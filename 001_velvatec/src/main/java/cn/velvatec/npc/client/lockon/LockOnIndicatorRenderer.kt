/*
 * Draws lock-on visuals in the world for the local player: a crosshair sprite over the locked
 * target, and two flat translucent rings at ground level showing the player's and the target's
 * attack distance, unless graph metadata turns the rings off. onRenderLevel receives every
 * render-stage event but draws only at AFTER_ENTITIES and only while the camera controller reports
 * a locked target. For the rings, renderAttackDistanceCircles picks the two radii.
 * renderAttackDistanceCircle then sets blend and depth state and flushes one triangle batch per
 * ring, which drawAttackDistanceCircle fills through addCircleVertex. Positions are interpolated
 * between the previous and current tick and made relative to the camera.
 */
package cn.velvatec.npc.client.lockon

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.npc.camera.client.CameraController
import cn.velvatec.npc.control.combat_spacing.CombatSpacingRemoteState
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService
import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.BufferUploader
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import net.neoforged.neoforge.common.NeoForge
import org.joml.Matrix4f
import kotlin.math.cos
import kotlin.math.sin

/**
 * Metadata key read from the player's animation graph definition. Its value is parsed strictly as
 * true or false, and any other value, or no entry at all, leaves the rings visible.
 */
const val LOCK_ON_RANGE_CIRCLES_VISIBLE_METADATA = "lock_on_range_circles_visible"

@OnlyIn(Dist.CLIENT)
object LockOnIndicatorRenderer {
    fun register(modEventBus: IEventBus) {
        NeoForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        val mc = Minecraft.getInstance()
        val target = CameraController.getLockedTargetForLocal() ?: return
        // The event fires for several stages, so without this check the indicators would be drawn
        // more than once per frame.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return
        // The rings are drawn first, and the crosshair pass below then sets its own blend function
        // and shader.
        renderAttackDistanceCircles(event, mc, target)

        val poseStack = event.poseStack
        val camera = event.camera
        val partialTick = event.partialTick.getGameTimeDeltaPartialTick(false)

        val camPos = camera.position
        // Interpolating by partial tick smooths motion between ticks, and subtracting the camera
        // position gives camera-relative coordinates. The y term lifts the sprite to 70% of the
        // target's bounding-box height.
        val x = target.xOld + (target.x - target.xOld) * partialTick - camPos.x
        val y = target.yOld + (target.y - target.yOld) * partialTick - camPos.y + target.bbHeight * 0.70
        val z = target.zOld + (target.z - target.zOld) * partialTick - camPos.z

        poseStack.pushPose()
        poseStack.translate(x, y, z)
        // Rotating by the camera orientation turns the quad to face the viewer.
        poseStack.mulPose(mc.entityRenderDispatcher.cameraOrientation())

        val distance = Math.sqrt(x * x + y * y + z * z)
        // The scale shrinks with camera distance but is clamped. For example, about 1.17 gives
        // 2/1.67 ≈ 1.2, 5.5 gives 2/6 ≈ 0.33, and anything past about 6.17 stays at 0.3.
        val scale = (2.0 / (distance + 0.5)).coerceIn(0.3, 1.2).toFloat()
        poseStack.scale(scale, scale, scale)

        RenderSystem.enableBlend()
        // With a white sprite, ONE_MINUS_DST_COLOR against ONE_MINUS_SRC_COLOR gives 1 - dst, so
        // the crosshair inverts whatever lies behind it. Alpha takes the source value.
        RenderSystem.blendFuncSeparate(
            GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
            GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
            GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ZERO
        )
        // Culling is off so the quad shows from either side, and depth writes are off so the
        // sprite does not occlude geometry drawn after it.
        RenderSystem.disableCull()
        RenderSystem.enableDepthTest()
        RenderSystem.depthMask(false)

        // Uses the vanilla crosshair sprite from the GUI atlas, so the bound texture is the whole
        // atlas and the UVs select the sprite's sub-rectangle.
        val sprite = mc.guiSprites.getSprite(ResourceLocation.withDefaultNamespace("hud/crosshair"))
        val matrix = poseStack.last().pose()
        // The quad is 1.2 units wide before the distance scale and is centred on the translated
        // point.
        val size = 1.2f
        val half = size / 2.0f

        RenderSystem.setShaderTexture(0, sprite.atlasLocation())
        RenderSystem.setShader { GameRenderer.getPositionTexShader() }

        val builder = Tesselator.getInstance()
            .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX)
        builder.addVertex(matrix, -half, -half, 0.0f).setUv(sprite.u0, sprite.v0)
        builder.addVertex(matrix, -half, half, 0.0f).setUv(sprite.u0, sprite.v1)
        builder.addVertex(matrix, half, half, 0.0f).setUv(sprite.u1, sprite.v1)
        builder.addVertex(matrix, half, -half, 0.0f).setUv(sprite.u1, sprite.v0)
        BufferUploader.drawWithShader(builder.buildOrThrow())

        // Restores the state changed above, and popping the pose hands later renderers the
        // untranslated stack.
        RenderSystem.enableCull()
        RenderSystem.depthMask(true)
        RenderSystem.enableDepthTest()
        RenderSystem.disableBlend()
        poseStack.popPose()
    }

    private fun renderAttackDistanceCircles(event: RenderLevelStageEvent, mc: Minecraft, target: Entity) {
        val player = mc.player ?: return
        // If any link in this chain is missing, the value falls back to true. That covers a player
        // that is not animatable, no graph instance, no metadata entry, or a value that is not a
        // boolean.
        val circlesVisible = (player as? AnimationEntityAnimatable<*>)
            ?.animController
            ?.getGraphInstance()
            ?.definition
            ?.metadata
            ?.get(LOCK_ON_RANGE_CIRCLES_VISIBLE_METADATA)
            ?.toBooleanStrictOrNull()
            ?: true
        if (!circlesVisible) return
        // A synced spacing snapshot is used only when it refers to the currently locked target;
        // otherwise the radii come from locally held spacing data.
        val snapshot = CombatSpacingRemoteState.get(player.id)
            ?.takeIf { it.targetEntityId == target.id }
        val playerAttackDistance = snapshot?.ownerAttackDistance
            ?: CombatSpacingService.data(player).attackDistance
        // For a living target the radius comes from its local spacing data; any other entity gets
        // a fixed 2.0.
        val targetAttackDistance = snapshot?.targetAttackDistance
            ?: (target as? LivingEntity)?.let { CombatSpacingService.data(it).attackDistance }
            ?: 2.0

        renderAttackDistanceCircle(event, player, playerAttackDistance)
        renderAttackDistanceCircle(event, target, targetAttackDistance)
    }

    private fun renderAttackDistanceCircle(event: RenderLevelStageEvent, entity: Entity, radius: Double) {
        // A zero, negative, NaN or infinite radius draws nothing and leaves render state
        // untouched.
        if (!radius.isFinite() || radius <= 0.0) return
        RenderSystem.enableBlend()
        RenderSystem.defaultBlendFunc()
        RenderSystem.disableCull()
        RenderSystem.enableDepthTest()
        RenderSystem.depthMask(false)
        RenderSystem.setShader { GameRenderer.getPositionColorShader() }

        // Each ring is a separate batch holding 96 segments × 9 vertices = 864 vertices.
        val builder = Tesselator.getInstance()
            .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR)
        val poseStack = event.poseStack
        val cameraPos = event.camera.position
        drawAttackDistanceCircle(event, poseStack, builder, cameraPos, entity, radius)
        BufferUploader.drawWithShader(builder.buildOrThrow())

        RenderSystem.depthMask(true)
        RenderSystem.enableDepthTest()
        RenderSystem.enableCull()
        RenderSystem.disableBlend()
    }

    private fun drawAttackDistanceCircle(
        event: RenderLevelStageEvent,
        poseStack: PoseStack,
        buffer: BufferBuilder,
        cameraPos: Vec3,
        entity: Entity,
        radius: Double,
    ) {
        // Repeats the caller's guard, so a direct call also skips invalid radii.
        if (!radius.isFinite() || radius <= 0.0) return
        val partialTick = event.partialTick.getGameTimeDeltaPartialTick(false).toDouble()
        val centerX = entity.xOld + (entity.x - entity.xOld) * partialTick
        // The ring sits 0.075 above the entity's interpolated y position.
        val centerY = entity.yOld + (entity.y - entity.yOld) * partialTick + 0.075
        val centerZ = entity.zOld + (entity.z - entity.zOld) * partialTick
        val matrix = poseStack.last().pose()
        val segments = 96
        val relativeCenterX = centerX - cameraPos.x
        val relativeCenterY = centerY - cameraPos.y
        val relativeCenterZ = centerZ - cameraPos.z
        // The bright border is 0.055 wide, and its inner edge never drops below 0.01; for example,
        // radius 0.04 gives an inner radius of 0.01 rather than -0.015.
        val borderInnerRadius = (radius - 0.055).coerceAtLeast(0.01)
        // Each segment adds one fan triangle from the centre to the outer edge at alpha 56. It
        // then adds two triangles covering the band between the inner and outer edge at alpha 190,
        // so the rim shows stronger than the fill. Every vertex shares the centre's
        // camera-relative height, which keeps the ring flat and horizontal.
        for (index in 0 until segments) {
            val firstAngle = Math.PI * 2.0 * index / segments
            val secondAngle = Math.PI * 2.0 * (index + 1) / segments
            val firstX = centerX + cos(firstAngle) * radius - cameraPos.x
            val firstZ = centerZ + sin(firstAngle) * radius - cameraPos.z
            val secondX = centerX + cos(secondAngle) * radius - cameraPos.x
            val secondZ = centerZ + sin(secondAngle) * radius - cameraPos.z
            addCircleVertex(buffer, matrix, relativeCenterX, relativeCenterY, relativeCenterZ, 56)
            addCircleVertex(buffer, matrix, firstX, relativeCenterY, firstZ, 56)
            addCircleVertex(buffer, matrix, secondX, relativeCenterY, secondZ, 56)

            val innerFirstX = centerX + cos(firstAngle) * borderInnerRadius - cameraPos.x
            val innerFirstZ = centerZ + sin(firstAngle) * borderInnerRadius - cameraPos.z
            val innerSecondX = centerX + cos(secondAngle) * borderInnerRadius - cameraPos.x
            val innerSecondZ = centerZ + sin(secondAngle) * borderInnerRadius - cameraPos.z
            addCircleVertex(buffer, matrix, innerFirstX, relativeCenterY, innerFirstZ, 190)
            addCircleVertex(buffer, matrix, firstX, relativeCenterY, firstZ, 190)
            addCircleVertex(buffer, matrix, secondX, relativeCenterY, secondZ, 190)
            addCircleVertex(buffer, matrix, innerFirstX, relativeCenterY, innerFirstZ, 190)
            addCircleVertex(buffer, matrix, secondX, relativeCenterY, secondZ, 190)
            addCircleVertex(buffer, matrix, innerSecondX, relativeCenterY, innerSecondZ, 190)
        }
    }

    private fun addCircleVertex(
        buffer: BufferBuilder,
        matrix: Matrix4f,
        x: Double,
        y: Double,
        z: Double,
        alpha: Int,
    ) {
        // The colour is always white, and only alpha changes, on a 0 to 255 scale.
        buffer.addVertex(matrix, x.toFloat(), y.toFloat(), z.toFloat())
            .setColor(255, 255, 255, alpha)
    }
}
