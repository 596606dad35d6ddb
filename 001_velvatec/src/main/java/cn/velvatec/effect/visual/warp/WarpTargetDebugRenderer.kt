package cn.velvatec.effect.visual.warp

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
 * While enabled, draws every animated entity's motion-warp targets (yellow cross, with a line from
 * the entity) and, for a warp in progress, the line to the target it is steering to (magenta).
 * A name filter limits the drawing to the target with that name.
 */
class WarpTargetDebugRenderer : VisualEffectRenderer() {
    @Volatile
    var isEnabled: Boolean = false

    @Volatile
    private var nameFilter: String? = null

    fun getNameFilter(): String? = nameFilter

    /** Null or blank shows every target. */
    fun setNameFilter(name: String?) {
        nameFilter = name?.trim()?.takeIf { it.isNotEmpty() }
    }

    override fun tick() {}

    override fun physTick(physLevel: PhysicsLevel) {}

    override fun render(mc: Minecraft, camPos: Vec3, poseStack: PoseStack, bufferSource: MultiBufferSource, partialTicks: Float) {
        if (!isEnabled) return
        val level = mc.level ?: return
        val filter = nameFilter
        val buffer = bufferSource.getBuffer(RenderType.lines())
        poseStack.pushPose()
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z)
        for (entity in level.entitiesForRendering()) {
            val controller = (entity as? AnimationEntityAnimatable<*>)?.animController ?: continue
            val origin = entity.getPosition(partialTicks)
            for ((name, target) in controller.warpTargets) {
                if (filter != null && name != filter) continue
                val position = target.cachedWorldPosition ?: target.staticPosition ?: continue
                DebugLines.cross(poseStack, buffer, position, 0.25, 0xFFFACC15.toInt())
                DebugLines.line(poseStack, buffer, origin, position, 0x80FACC15.toInt())
            }
            val info = controller.motionWarpDebugInfo ?: continue
            if (filter != null && info.targetName != filter) continue
            DebugLines.line(poseStack, buffer, info.currentPosWorld, info.clampedTargetPosWorld, 0xFFD946EF.toInt())
        }
        poseStack.popPose()
    }
}
