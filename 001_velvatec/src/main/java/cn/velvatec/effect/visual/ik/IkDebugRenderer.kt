package cn.velvatec.effect.visual.ik

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.effect.visual.DebugLines
import cn.velvatec.effect.visual.VisualEffectRenderer
import cn.velvatec.physics.level.PhysicsLevel
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.world.phys.Vec3

/**
 * While the hitbox debug view is on, marks every animated entity's IK foot probes: a white cross
 * at each foot target and an orange (grounded) or red (airborne) cross where the probe hit.
 */
class IkDebugRenderer : VisualEffectRenderer() {
    override fun tick() {}

    override fun physTick(physLevel: PhysicsLevel) {}

    override fun render(mc: Minecraft, camPos: Vec3, poseStack: PoseStack, bufferSource: MultiBufferSource, partialTicks: Float) {
        val level = mc.level ?: return
        if (!mc.entityRenderDispatcher.shouldRenderHitBoxes()) return
        val buffer = bufferSource.getBuffer(RenderType.lines())
        poseStack.pushPose()
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z)
        for (entity in level.entitiesForRendering()) {
            val snapshot = (entity as? AnimationEntityAnimatable<*>)?.ikEnvironmentSnapshot ?: continue
            for (foot in listOfNotNull(snapshot.leftFoot, snapshot.rightFoot) + snapshot.effectorFeet.values) {
                DebugLines.cross(poseStack, buffer, foot.targetWorldPosition, 0.05, 0xFFFFFFFF.toInt())
                foot.worldHitPoint?.let {
                    DebugLines.cross(poseStack, buffer, it, 0.07, if (foot.isGrounded) 0xFFF97316.toInt() else 0xFFEF4444.toInt())
                }
            }
        }
        poseStack.popPose()
    }
}
