package cn.velvatec.npc.animation.animation_graph

import cn.velvatec.animation_graph.input.AnimationLocomotionMath
import cn.velvatec.animation_graph.input.LocalLocomotionAxes
import cn.velvatec.animation_graph.input.LocomotionGait
import cn.velvatec.npc.ai.navigation.following.NpcLocomotionGait
import cn.velvatec.npc.ai.navigation.following.NpcLocomotionSnapshot
import net.minecraft.util.Mth

/**
 * Turns one tick of NPC movement (the measured speed, the velocity heading and the locomotion
 * driver's snapshot) into the locomotion state the animation graph input is built from.
 */
internal object NpcLocomotionStateResolver {
    /**
     * Yaws are in degrees, wrapped to [-180, 180). [blendAxes] are body-relative and
     * [speed] runs 0..1, up to 1.5 while sprinting.
     */
    data class State(
        val intentActive: Boolean,
        val recentlyMoving: Boolean,
        val gait: NpcLocomotionGait,
        val contractGait: LocomotionGait,
        val desiredYawDeg: Float,
        val blendBaseYawDeg: Float,
        val inputYawDeg: Float,
        val blendAxes: LocalLocomotionAxes,
        val speed: Float,
        val inputMagnitude: Float,
        val intentMagnitude: Float,
        val shouldUseMovingRotation: Boolean,
        val releaseTicks: Float,
    )

    /**
     * Derives every field from one tick's inputs and keeps nothing between calls.
     */
    fun resolve(
        measuredSpeed: Float,
        velocityYawDeg: Float?,
        snapshot: NpcLocomotionSnapshot,
        rootMotionOwnsPlanar: Boolean,
        bodyYawDeg: Float,
        sprinting: Boolean,
        crouching: Boolean,
    ): State {
        val intentActive = snapshot.wantsMove
        /**
         * Wanting to move counts as recently moving, even before any motion has been measured.
         */
        val recentlyMoving = snapshot.recentlyMoving || intentActive
        // A crouching NPC never sprints, whatever the driver or the entity flag asks for.
        val gait = if ((snapshot.gait.sprinting || sprinting) && !crouching) NpcLocomotionGait.SPRINT else NpcLocomotionGait.WALK
        /**
         * A missing or non-finite desired yaw counts as no intent.
         */
        val intentYaw = snapshot.desiredYawDeg?.takeIf { it.isFinite() }
        /**
         * Either 0 or 1: full intent while moving with a usable desired yaw.
         */
        val intentMagnitude = if (recentlyMoving && intentYaw != null) 1.0f else 0.0f
        // With root motion owning planar movement the measured speed is suppressed on the server,
        // so the driver's intent stands in for it there.
        val measured = measuredSpeed.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.0f
        /**
         * For example, a measured 0.2 with full intent gives 1.0 under root motion and stays 0.2
         * otherwise.
         */
        val inputMagnitude = if (rootMotionOwnsPlanar) maxOf(measured, intentMagnitude) else measured
        val inputYawDeg = resolveInputYaw(
            velocityYaw = velocityYawDeg,
            intentYaw = intentYaw,
            fallbackYaw = bodyYawDeg,
            preferIntent = rootMotionOwnsPlanar && recentlyMoving,
        )
        /**
         * Velocity, intent and sprint never shift this base; a non-finite facing becomes 0.
         */
        val blendBaseYawDeg = resolveBlendBaseYaw(bodyYawDeg)
        val blendAxes = AnimationLocomotionMath.localAxesFromWorldYaw(blendBaseYawDeg, inputYawDeg, inputMagnitude)
        return State(
            intentActive = intentActive,
            recentlyMoving = recentlyMoving,
            gait = gait,
            contractGait = if (gait.sprinting) LocomotionGait.SPRINT else LocomotionGait.WALK,
            desiredYawDeg = Mth.wrapDegrees(intentYaw ?: inputYawDeg),
            blendBaseYawDeg = blendBaseYawDeg,
            inputYawDeg = inputYawDeg,
            blendAxes = blendAxes,
            speed = AnimationLocomotionMath.speedFromInput(blendAxes.forward, blendAxes.left, gait.sprinting),
            inputMagnitude = inputMagnitude,
            intentMagnitude = intentMagnitude,
            shouldUseMovingRotation = recentlyMoving,
            releaseTicks = snapshot.releaseTicks.toFloat(),
        )
    }

    /**
     * The velocity heading wins unless [preferIntent] is set; the first finite of the two is
     * used, and the fallback when neither is.
     */
    fun resolveInputYaw(
        velocityYaw: Float?,
        intentYaw: Float?,
        fallbackYaw: Float,
        preferIntent: Boolean,
    ): Float {
        val velocity = velocityYaw?.takeIf { it.isFinite() }
        val intent = intentYaw?.takeIf { it.isFinite() }
        // For example, velocity 10 and intent 90 give 90 with preferIntent and 10 without; a
        // non-finite first choice falls through to the other.
        val yaw = if (preferIntent) intent ?: velocity else velocity ?: intent
        // Both missing and a non-finite fallback give 0. The result is wrapped, so 190 becomes
        // -170.
        return Mth.wrapDegrees(yaw ?: fallbackYaw.takeIf { it.isFinite() } ?: 0.0f)
    }

    /** The blend axes are measured from the physical facing alone. */
    fun resolveBlendBaseYaw(physicalFacingYaw: Float): Float =
        Mth.wrapDegrees(physicalFacingYaw.takeIf { it.isFinite() } ?: 0.0f)
}
