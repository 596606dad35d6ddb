package cn.velvatec.animation.root_motion.warp

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Skew warp: inside [start]..[end] it bends the root motion so the entity arrives at the warp
 * target named [warpTargetId] when the window ends. Each frame moves the share of the remaining
 * distance that the eased window progress gives it, and (with [warpRotation]) turns the body
 * towards the target the same way, scaled by [warpRotationTimeMultiplier] and limited by
 * [maxRotationRate] (degrees per step). Without a target position the clip's motion passes
 * through unchanged. Target clamping, obstacle paths and warp-point animation providers are
 * carried for the authoring data only.
 */
class MotionWarpSkewModifier(
    val start: Float,
    val end: Float,
    val rootBoneName: String,
    val warpTargetId: String,
    val warpTranslation: Boolean = true,
    val ignoreYAxis: Boolean = false,
    val warpRotation: Boolean = true,
    val rotationType: MotionWarpRotationType = MotionWarpRotationType.DEFAULT,
    val rotationMethod: MotionWarpRotationMethod = MotionWarpRotationMethod.SLERP,
    val warpRotationTimeMultiplier: Float = 1f,
    val maxRotationRate: Float = 0f,
    val warpPointAnimProvider: MotionWarpPointAnimationProvider = MotionWarpPointAnimationProvider.NONE,
    val warpPointBoneName: String? = null,
    val addTranslationEasing: MotionWarpEasing = MotionWarpEasing.LINEAR,
    val clampTargetByCollision: Boolean = false,
    val pathMode: MotionWarpPathMode = MotionWarpPathMode.DIRECT,
) : KRootMotionModifier(), FullRootMotionModifier {
    private var lastProcessedTime: Float? = null

    init {
        setWindowStartTime(start)
        setWindowEndTime(end)
    }

    /** Stays active for the frame that steps past the end; it is marked for removal on the update after it. */
    override fun update(context: RootMotionUpdateContext) {
        if (context.previousPosition <= end) currentPosition = context.currentTime else super.update(context)
    }

    override fun processRootMotion(
        deltaPos: Vec3,
        deltaYaw: Double,
        currentAnimTime: Float,
        accumulatedBodyYaw: Double,
        animInstance: AnimationPlaybackInstance,
    ): Pair<Vec3, Double> {
        val previousTime = (lastProcessedTime ?: start).coerceIn(start, end)
        lastProcessedTime = currentAnimTime
        // The frame that steps past the end still covers the window up to its end.
        val windowTime = if (previousTime < end) currentAnimTime.coerceAtMost(end) else currentAnimTime
        if (windowTime !in start..end || end - start <= 1e-6f) return deltaPos to deltaYaw
        val controller = animInstance.holder.animController
        val target = controller.warpTargets[warpTargetId]
        val targetPos = target?.cachedWorldPosition ?: target?.staticPosition ?: return deltaPos to deltaYaw
        val entity = animInstance.holder.animatable as? Entity ?: return deltaPos to deltaYaw
        val currentPos = entity.position()

        // Share of what is left that this frame covers: the eased progress gained since the last
        // frame over the eased progress still to come.
        val previousProgress = ease((previousTime - start) / (end - start))
        val currentProgress = ease((windowTime - start) / (end - start))
        val share = if (previousProgress >= 1.0) 1.0 else ((currentProgress - previousProgress) / (1.0 - previousProgress)).coerceIn(0.0, 1.0)

        val remainingWorld = targetPos.subtract(currentPos)
        val warpedPos = if (warpTranslation) {
            val stepWorld = remainingWorld.scale(share)
            val local = worldToLocal(stepWorld, accumulatedBodyYaw)
            if (ignoreYAxis) Vec3(local.x, deltaPos.y, local.z) else local
        } else {
            deltaPos
        }

        var warpedYaw = deltaYaw
        if (warpRotation && remainingWorld.horizontalDistanceSqr() > 1e-8) {
            // Yaw in radians with the game's convention: 0 faces +Z, a quarter turn faces -X.
            val targetYaw = atan2(-remainingWorld.x, remainingWorld.z)
            val remainingYaw = normalizeRadians(targetYaw - accumulatedBodyYaw)
            val rotationShare = (share * warpRotationTimeMultiplier).coerceIn(0.0, 1.0)
            val maxStep = if (maxRotationRate > 0f && animInstance.step > 0f) {
                Math.toRadians(maxRotationRate.toDouble()) * animInstance.step
            } else {
                Double.POSITIVE_INFINITY
            }
            warpedYaw = when (rotationMethod) {
                MotionWarpRotationMethod.SLERP -> remainingYaw * rotationShare
                MotionWarpRotationMethod.SLERP_CLAMPED -> (remainingYaw * rotationShare).coerceIn(-maxStep, maxStep)
                MotionWarpRotationMethod.CONSTANT_RATE ->
                    if (maxStep.isFinite()) remainingYaw.coerceIn(-maxStep, maxStep) else remainingYaw * rotationShare
            }
        }

        controller.motionWarpDebugInfo = MotionWarpDebugInfo(
            targetName = warpTargetId,
            currentPosWorld = currentPos,
            targetPosWorld = targetPos,
            clampedTargetPosWorld = targetPos,
            tick = entity.tickCount,
        )
        MotionWarpFrameObservers.publish(MotionWarpFrame(animInstance, warpTargetId, deltaPos, warpedPos))
        return warpedPos to warpedYaw
    }

    private fun ease(progress: Float): Double {
        val u = progress.toDouble().coerceIn(0.0, 1.0)
        return when (addTranslationEasing) {
            MotionWarpEasing.LINEAR -> u
            MotionWarpEasing.EASE_IN -> u * u
            MotionWarpEasing.EASE_OUT -> 1.0 - (1.0 - u) * (1.0 - u)
            MotionWarpEasing.EASE_IN_OUT -> if (u < 0.5) 2.0 * u * u else 1.0 - 2.0 * (1.0 - u) * (1.0 - u)
        }
    }

    /**
     * Inverse of how the accumulator turns a clip-local delta into the world: undo the body yaw,
     * then the clip's half turn about Y.
     */
    private fun worldToLocal(world: Vec3, bodyYawRad: Double): Vec3 {
        val c = cos(-bodyYawRad)
        val s = sin(-bodyYawRad)
        val x = world.x * c - world.z * s
        val z = world.x * s + world.z * c
        return Vec3(-x, world.y, -z)
    }

    private fun normalizeRadians(a: Double): Double {
        var angle = a
        while (angle <= -Math.PI) angle += Math.PI * 2
        while (angle > Math.PI) angle -= Math.PI * 2
        return angle
    }
}
