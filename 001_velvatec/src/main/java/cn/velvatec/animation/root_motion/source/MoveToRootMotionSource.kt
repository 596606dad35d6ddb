package cn.velvatec.animation.root_motion.source

import net.minecraft.world.phys.Vec3

/**
 * Move-to source: carries the entity in a straight line from where it stands at its first step to
 * the world position [target], arriving when [duration] has passed. Each step outputs the offset
 * from the current position to the point the line has reached, so drift is corrected on the way.
 * A non-positive duration moves the whole way in the first step. With [ignoreZ] the vertical
 * (Y) axis is left alone.
 */
class MoveToRootMotionSource(
    sourceId: Int,
    val target: Vec3,
    override val duration: Double,
    override val priority: Int = 5,
    val ignoreZ: Boolean = false,
    override val mode: RootMotionAccumulateMode = RootMotionAccumulateMode.OVERRIDE,
) : RootMotionSource {
    override val id: Int = sourceId
    override val status: RootMotionStatus = RootMotionStatus()
    override val settings: RootMotionSettings = RootMotionSettings(ignoreZ = ignoreZ)
    var currentTime: Double = 0.0
        private set
    private var startPos: Vec3? = null

    override fun step(simulationTime: Double, tickTime: Double, context: RootMotionContext): RootMotionFrame {
        // The start is taken at the first step, not at construction, and clones carry it over, so
        // a clone keeps the same line.
        val start = startPos ?: context.currentPosWorld.also { startPos = it }
        currentTime += simulationTime
        // Time past duration clamps t to 1, so the target is never overshot.
        val t = if (duration > 0) (currentTime / duration).coerceIn(0.0, 1.0) else 1.0
        if (t >= 1.0) {
            status.finished = true
        }
        val reached = start.add(target.subtract(start).scale(t))
        // Example: start (0,0,0), target (10,0,0), duration 2; after 0.5 s, t = 0.25 reaches
        // (2.5,0,0), and an entity standing at (2,0,0) gets (0.5,0,0).
        var deltaPos = reached.subtract(context.currentPosWorld)
        if (settings.ignoreZ) {
            deltaPos = Vec3(deltaPos.x, 0.0, deltaPos.z)
        }
        return RootMotionFrame(deltaPosWorld = deltaPos, deltaYaw = 0.0)
    }

    override val isFinished: Boolean get() = status.finished

    override fun clone(): RootMotionSource {
        val cloned = MoveToRootMotionSource(id, target, duration, priority, ignoreZ, mode)
        cloned.currentTime = currentTime
        cloned.startPos = startPos
        cloned.status.finished = status.finished
        cloned.status.markedForRemoval = status.markedForRemoval
        return cloned
    }
}
