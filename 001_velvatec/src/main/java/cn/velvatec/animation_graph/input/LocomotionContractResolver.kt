package cn.velvatec.animation_graph.input

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Turns the movement facts of a tick into the locomotion contract the graph reads (ALS style):
 * whether there is input or velocity, whether the body moves or should move, the body-relative
 * velocity blend and acceleration, and the desired, allowed and actual gaits. Velocity and gait
 * amount are smoothed over ticks through the caller's [State], one per entity.
 */
object LocomotionContractResolver {
    /** Input magnitude above which there counts as input. */
    private const val INPUT_EPSILON = 0.01f

    /** Horizontal speed (blocks per tick) above which the body counts as moving. */
    private const val VELOCITY_EPSILON = 0.003

    /** Velocity change per tick (blocks per tick) that maps to a full acceleration of 1. */
    private const val MAX_ACCELERATION_PER_TICK = 0.05f

    /** Share of the way the gait amount moves toward its target each tick. */
    private const val GAIT_AMOUNT_FOLLOW = 0.35f

    /**
     * resolve mutates this state. Use one per entity and call it once per tick, or the smoothing
     * and acceleration steps twice.
     */
    class State {
        internal var lastVelocityForward: Float = 0.0f
        internal var lastVelocityLeft: Float = 0.0f
        internal var gaitAmount: Float = 0.0f
    }

    fun resolve(input: LocomotionContractInput, state: State): LocomotionContract {
        val velocity = input.velocity
        // Only horizontal speed counts, so falling or rising alone is not movement.
        val planarSpeed = sqrt(velocity.x * velocity.x + velocity.z * velocity.z)
        val hasInput = input.inputMagnitude > INPUT_EPSILON || input.intentActive
        val hasVelocity = planarSpeed > VELOCITY_EPSILON
        // The yaw is left null below the epsilon, where the velocity has no reliable direction.
        val velocityYawDeg = if (hasVelocity) AnimationLocomotionMath.movementYawFromVelocity(velocity) else null
        // Velocity with no input, no recent movement and no root motion does not count as moving.
        val moving = hasVelocity && (hasInput || input.recentlyMoving || input.velocitySyncTrusted)
        // Moving also covers the release window (recently moving) and root motion still carrying
        // the body.
        val shouldMove = hasInput || moving || input.recentlyMoving || (input.velocitySyncTrusted && hasVelocity)

        // Body-relative velocity in blocks per tick.
        val localVelocity = if (velocityYawDeg != null) {
            AnimationLocomotionMath.localAxesFromWorldYaw(input.bodyYawDeg, velocityYawDeg, planarSpeed.toFloat())
        } else {
            LocalLocomotionAxes(0.0f, 0.0f)
        }
        // Example: forward velocity going from 0.100 to 0.125 blocks per tick gives a forward
        // acceleration of 0.5. Changes of 0.05 or more clamp to 1.
        val acceleration = LocalLocomotionAxes(
            forward = ((localVelocity.forward - state.lastVelocityForward) / MAX_ACCELERATION_PER_TICK).coerceIn(-1.0f, 1.0f),
            left = ((localVelocity.left - state.lastVelocityLeft) / MAX_ACCELERATION_PER_TICK).coerceIn(-1.0f, 1.0f)
        )
        // These must be stored after computing the acceleration, which reads the previous tick's
        // values.
        state.lastVelocityForward = localVelocity.forward
        state.lastVelocityLeft = localVelocity.left

        val velocityBlend = velocityBlend(localVelocity)

        val desiredGait = if (input.requestedSprinting) LocomotionGait.SPRINT else input.currentGait
        // Crouching never sprints.
        val allowedGait = if (input.crouching && desiredGait == LocomotionGait.SPRINT) LocomotionGait.RUN else desiredGait
        // The observed gait is capped at the allowed gait by code, so an observed SPRINT while
        // crouching reports RUN.
        val actualGait = if (input.observedGait.code > allowedGait.code) allowedGait else input.observedGait

        // Example: RUN with speed 0.3 gives 2 × max(0.3, 0.5) = 1.0, and with speed 0.8 gives 1.6.
        // While moving the target never drops below 1.
        val gaitTarget = if (moving) actualGait.code * input.speed.coerceIn(0.0f, 1.0f).let { max(it, 1.0f / actualGait.code) } else 0.0f
        state.gaitAmount += (gaitTarget - state.gaitAmount) * GAIT_AMOUNT_FOLLOW
        // This snap lets the eased value reach the target exactly, where easing alone would keep
        // approaching it forever.
        if (abs(state.gaitAmount - gaitTarget) < 1.0e-3f) {
            state.gaitAmount = gaitTarget
        }

        return LocomotionContract(
            hasInput = hasInput,
            hasVelocity = hasVelocity,
            moving = moving,
            shouldMove = shouldMove,
            velocityYawDeg = velocityYawDeg,
            acceleration = acceleration,
            velocityBlend = velocityBlend,
            desiredGait = desiredGait,
            allowedGait = allowedGait,
            actualGait = actualGait,
            gaitAmount = state.gaitAmount
        )
    }

    /** Each direction's share of the summed absolute axes, e.g. (1, -1) gives forward 0.5 and right 0.5. */
    private fun velocityBlend(local: LocalLocomotionAxes): LocomotionVelocityBlend {
        val sum = abs(local.forward) + abs(local.left)
        // This guard avoids dividing by a zero sum when standing still.
        if (sum <= 1.0e-6f) {
            return LocomotionVelocityBlend.NONE
        }
        return LocomotionVelocityBlend(
            forward = max(local.forward, 0.0f) / sum,
            backward = max(-local.forward, 0.0f) / sum,
            left = max(local.left, 0.0f) / sum,
            right = max(-local.left, 0.0f) / sum
        )
    }
}
