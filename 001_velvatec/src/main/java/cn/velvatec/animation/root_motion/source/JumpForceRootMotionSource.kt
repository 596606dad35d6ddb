package cn.velvatec.animation.root_motion.source

import net.minecraft.world.phys.Vec3

/**
 * Jump source: moves along the horizontal part of [direction] at [horizontalStrength] blocks per
 * second while the vertical speed falls linearly from [verticalStrength] to -[verticalStrength]
 * over [duration], so the path is an arc that lands at the height it started from.
 * A non-positive duration keeps both speeds constant and never finishes by itself.
 */
class JumpForceRootMotionSource(
    sourceId: Int,
    val direction: Vec3,
    val horizontalStrength: Double,
    val verticalStrength: Double,
    override val duration: Double,
    override val priority: Int = 5,
    override val mode: RootMotionAccumulateMode = RootMotionAccumulateMode.OVERRIDE,
    override val settings: RootMotionSettings = RootMotionSettings(),
) : RootMotionSource {
    override val id: Int = sourceId
    override val status: RootMotionStatus = RootMotionStatus()
    var currentTime: Double = 0.0
        private set

    override fun step(simulationTime: Double, tickTime: Double, context: RootMotionContext): RootMotionFrame {
        val startTime = currentTime
        currentTime += simulationTime
        // The step that crosses duration still moves, with the vertical part clamped to the jump.
        if (duration > 0 && currentTime >= duration) {
            status.finished = true
        }
        val flat = Vec3(direction.x, 0.0, direction.z)
        // A purely vertical direction gives no horizontal travel instead of normalizing a zero
        // vector.
        val horizontal = if (flat.lengthSqr() > 0.0) flat.normalize().scale(horizontalStrength * simulationTime) else Vec3.ZERO
        // Integral of verticalStrength * (1 - 2t / duration) over the step, clamped to the jump.
        val vertical = if (duration > 0) {
            val a = startTime.coerceIn(0.0, duration)
            val b = currentTime.coerceIn(0.0, duration)
            // Example: verticalStrength 4 and duration 1 give 4 * (0.5 - 0.25) = 1 block up for
            // 0..0.5, then 4 * (0.5 - 0.75) = -1 for 0.5..1.
            verticalStrength * ((b - a) - (b * b - a * a) / duration)
        } else {
            verticalStrength * simulationTime
        }
        // The ignoreZ setting drops the vertical part here, so the arc becomes flat travel.
        val deltaPos = if (settings.ignoreZ) horizontal else horizontal.add(0.0, vertical, 0.0)
        return RootMotionFrame(deltaPosWorld = deltaPos, deltaYaw = 0.0)
    }

    override val isFinished: Boolean get() = status.finished

    override fun clone(): RootMotionSource {
        val cloned = JumpForceRootMotionSource(
            id, direction, horizontalStrength, verticalStrength, duration, priority, mode, settings.copy()
        )
        cloned.currentTime = currentTime
        cloned.status.finished = status.finished
        cloned.status.markedForRemoval = status.markedForRemoval
        return cloned
    }
}
