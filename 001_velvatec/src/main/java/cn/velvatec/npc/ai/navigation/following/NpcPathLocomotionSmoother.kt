/*
 * Turns a path and a mob's position into a smoothed horizontal steering velocity and facing yaw,
 * one call per tick. resolve picks a point a set horizontal distance ahead along the path and aims
 * a gait-scaled velocity at it. It then blends that velocity with the previous tick's by capping
 * the turn rate and easing the speed. The State in each Result must be passed back as previous on
 * the next call; a fresh State makes the first call jump straight to the raw velocity.
 */
package cn.velvatec.npc.ai.navigation.following

import cn.velvatec.npc.ai.navigation.core.Path
import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec3
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object NpcPathLocomotionSmoother {
    /**
     * desiredYawDeg is null when the last velocity was too small to give a heading.
     */
    data class State(
        val desiredVelocity: Vec3 = Vec3.ZERO,
        val desiredYawDeg: Float? = null
    )

    /**
     * target is the lookahead point, rawDesiredVelocity the unsmoothed aim at it, and state is
     * what to feed back as previous.
     */
    data class Result(
        val target: Vec3,
        val rawDesiredVelocity: Vec3,
        val desiredVelocity: Vec3,
        val desiredYawDeg: Float?,
        val state: State
    )

    const val DEFAULT_LOOKAHEAD_DISTANCE_BLOCKS: Double = 1.75
    const val DEFAULT_RESPONSE_TIME_SECONDS: Float = 0.18f
    const val DEFAULT_MAX_TURN_RATE_DEGREES_PER_SECOND: Float = 240f

    private const val EPSILON: Double = 1.0E-6

    fun resolve(
        currentPosition: Vec3,
        path: Path,
        currentIndex: Int,
        nodePosition: (Path.PathNode) -> Vec3,
        gait: NpcLocomotionGait,
        previous: State = State(),
        deltaSeconds: Float = 0.05f,
        lookaheadDistanceBlocks: Double = DEFAULT_LOOKAHEAD_DISTANCE_BLOCKS,
        responseTimeSeconds: Float = DEFAULT_RESPONSE_TIME_SECONDS,
        maxTurnRateDegreesPerSecond: Float = DEFAULT_MAX_TURN_RATE_DEGREES_PER_SECOND
    ): Result {
        val target = resolveLookaheadTarget(
            currentPosition = currentPosition,
            path = path,
            currentIndex = currentIndex,
            nodePosition = nodePosition,
            lookaheadDistanceBlocks = lookaheadDistanceBlocks
        )
        val rawVelocity = velocityToward(
            currentPosition = currentPosition,
            target = target,
            gait = gait
        )
        val smoothedVelocity = smoothVelocity(
            previous = previous,
            target = rawVelocity,
            deltaSeconds = deltaSeconds,
            responseTimeSeconds = responseTimeSeconds,
            maxTurnRateDegreesPerSecond = maxTurnRateDegreesPerSecond
        )
        // Yaw comes from the smoothed velocity, not the raw one, so the facing obeys the same turn
        // limit.
        val smoothedYaw = movementYawFromVelocity(smoothedVelocity)
        return Result(
            target = target,
            rawDesiredVelocity = rawVelocity,
            desiredVelocity = smoothedVelocity,
            desiredYawDeg = smoothedYaw,
            state = State(
                desiredVelocity = smoothedVelocity,
                desiredYawDeg = smoothedYaw
            )
        )
    }

    private fun resolveLookaheadTarget(
        currentPosition: Vec3,
        path: Path,
        currentIndex: Int,
        nodePosition: (Path.PathNode) -> Vec3,
        lookaheadDistanceBlocks: Double
    ): Vec3 {
        // Clamping keeps an out-of-range index usable; on an empty path the loop never runs and
        // the target stays at the current position.
        val startIndex = currentIndex.coerceIn(0, (path.nodes.size - 1).coerceAtLeast(0))
        var cursor = currentPosition
        var remainingDistance = lookaheadDistanceBlocks.coerceAtLeast(0.0)
        var target = path.nodes.getOrNull(startIndex)
            ?.let(nodePosition)
            ?: currentPosition

        // Distance is measured only in X and Z from a cursor that starts at the mob and moves to
        // each node passed. With 1.75 blocks of lookahead, a 1.0 block first segment and a 2.0
        // block second, 0.75 remains and the target lies 0.375 of the way along the second.
        for (index in startIndex until path.nodes.size) {
            val node = path.nodes[index]
            // Never look past a node whose edge needs a skill
            if (index > startIndex && node.edgeTag.requiresSkill) {
                break
            }

            val nodeTarget = nodePosition(node)
            val delta = nodeTarget.subtract(cursor)
            val segmentLength = horizontalLength(delta)
            // A node on top of the cursor uses no lookahead distance but still becomes the
            // fallback target.
            if (segmentLength <= EPSILON) {
                cursor = nodeTarget
                target = nodeTarget
                if (node.edgeTag.requiresSkill) {
                    return target
                }
                continue
            }

            if (remainingDistance <= segmentLength) {
                val progress = remainingDistance / segmentLength
                // The point takes the node's height, not an interpolated one, since only
                // horizontal distance was measured.
                return Vec3(
                    cursor.x + delta.x * progress,
                    nodeTarget.y,
                    cursor.z + delta.z * progress
                )
            }

            remainingDistance -= segmentLength
            cursor = nodeTarget
            target = nodeTarget
            // A skill-requiring node reached within the lookahead is as far as the target may go.
            if (node.edgeTag.requiresSkill) {
                return target
            }
        }

        return target
    }

    private fun velocityToward(
        currentPosition: Vec3,
        target: Vec3,
        gait: NpcLocomotionGait
    ): Vec3 {
        val dx = target.x - currentPosition.x
        val dz = target.z - currentPosition.z
        val length = sqrt(dx * dx + dz * dz)
        if (length <= EPSILON) {
            return Vec3.ZERO
        }
        val speed = gait.normalizedSpeed
        // The direction has unit length, so the gait's normalizedSpeed alone sets the magnitude.
        return Vec3(dx / length * speed, 0.0, dz / length * speed)
    }

    private fun smoothVelocity(
        previous: State,
        target: Vec3,
        deltaSeconds: Float,
        responseTimeSeconds: Float,
        maxTurnRateDegreesPerSecond: Float
    ): Vec3 {
        // A zero raw velocity has no heading, so the previous velocity is faded instead of turned.
        val targetYawDeg = movementYawFromVelocity(target) ?: return decayVelocity(
            previous = previous.desiredVelocity,
            alpha = interpolationAlpha(deltaSeconds, responseTimeSeconds)
        )
        val targetSpeed = horizontalLength(target)

        val previousYawDeg = previous.desiredYawDeg
        val previousSpeed = horizontalLength(previous.desiredVelocity)
        val speedAlpha = interpolationAlpha(deltaSeconds, responseTimeSeconds)
        // With no usable previous heading there is nothing to turn from, so the raw velocity is
        // used as is.
        return if (previousYawDeg == null || previousSpeed <= EPSILON) {
            target
        } else {
            // With the defaults this allows 240 × 0.05 = 12 degrees per tick, so a 90 degree turn
            // takes about eight ticks.
            val maxTurnPerTick = (maxTurnRateDegreesPerSecond * deltaSeconds).coerceAtLeast(0f)
            val smoothedYawDeg = Mth.approachDegrees(
                previousYawDeg,
                targetYawDeg,
                maxTurnPerTick
            )
            // Speed closes a fraction alpha of the gap each tick: 0.05 / 0.18 ≈ 0.28 with the
            // defaults.
            val smoothedSpeed = previousSpeed + (targetSpeed - previousSpeed) * speedAlpha
            velocityFromYaw(smoothedYawDeg, smoothedSpeed)
        }
    }

    private fun decayVelocity(previous: Vec3, alpha: Float): Vec3 {
        // With the default alpha, about 72 percent of the previous velocity remains after each
        // stopped tick; the vertical part is dropped.
        val retain = (1.0f - alpha).coerceIn(0f, 1f).toDouble()
        return Vec3(previous.x * retain, 0.0, previous.z * retain)
    }

    /**
     * A response time of zero or less means instant response; a step of zero or less means no
     * change.
     */
    private fun interpolationAlpha(deltaSeconds: Float, responseTimeSeconds: Float): Float {
        if (responseTimeSeconds <= 0f) {
            return 1f
        }

        if (deltaSeconds <= 0f) {
            return 0f
        }
        return (deltaSeconds / responseTimeSeconds).coerceIn(0f, 1f)
    }

    private fun movementYawFromVelocity(velocity: Vec3): Float? {
        if ((velocity.x * velocity.x) + (velocity.z * velocity.z) <= 1.0E-12) {
            return null
        }
        // Zero degrees faces +Z and 90 faces -X; velocityFromYaw reverses this mapping.
        return Mth.wrapDegrees(
            Math.toDegrees(
                atan2(-velocity.x, velocity.z)
            ).toFloat()
        )
    }

    private fun velocityFromYaw(yawDeg: Float, magnitude: Double): Vec3 {
        val yawRad = Math.toRadians(yawDeg.toDouble())
        return Vec3(
            -sin(yawRad) * magnitude,
            0.0,
            cos(yawRad) * magnitude
        )
    }

    private fun horizontalLength(value: Vec3): Double {
        return sqrt((value.x * value.x) + (value.z * value.z))
    }
}
