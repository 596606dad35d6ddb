/*
 * Pushes an entity along a fixed world direction. Each step adds simulationTime to currentTime,
 * marks the source finished once a positive duration is reached, and returns normalized direction
 * times strength times simulationTime. strengthOverTime scales the strength only when duration is
 * positive. resetTime rewinds the source so it can be reused.
 */
package cn.velvatec.animation.root_motion.source

import net.minecraft.world.phys.Vec3

/**
 * 恒定力 Source：沿固定的世界系方向输出位移增量。
 */
class RootMotionConstantForceSource(
    sourceId: Int,
    initialPriority: Int,
    initialMode: RootMotionAccumulateMode,
    // 恒定力的世界系方向（在step内归一化后使用）
    val direction: Vec3,
    // 力的幅值
    val strength: Double,
    // 持续时长，非正值表示一直有效
    override val duration: Double,
    /**
     * 可选：随时间变化的强度缩放（0-1范围输入，返回任意实数倍）
     * 比如: t -> 1 - t (线性递减)
     */
    val strengthOverTime: ((Double) -> Double)? = null,
    override val settings: RootMotionSettings = RootMotionSettings()
) : RootMotionSource {
    override val id: Int = sourceId
    override val priority: Int = initialPriority
    override val mode: RootMotionAccumulateMode = initialMode
    var currentTime: Double = 0.0
        private set
    override val status: RootMotionStatus = RootMotionStatus()

    override fun step(simulationTime: Double, tickTime: Double, context: RootMotionContext): RootMotionFrame {
        // Time is added before the check, so the step that reaches duration still returns a
        // displacement.
        currentTime += simulationTime

        // 检查是否超时
        if (duration > 0 && currentTime >= duration) {
            status.finished = true
        }

        // 计算当前强度
        var currentStrength = strength
        strengthOverTime?.let { fn ->
            if (duration > 0) {
                // Example: duration 2 and currentTime 0.5 give t 0.25; with t -> 1 - t, a strength
                // of 10 becomes 7.5.
                val t = (currentTime / duration).coerceIn(0.0, 1.0)
                currentStrength *= fn.invoke(t)
            }
        }

        // 恒定力产生的位移增量（强度×时间）
        val dir = direction.normalize()
        // Example: direction (3, 0, 4) normalizes to (0.6, 0, 0.8); strength 5 and simulationTime
        // 0.05 give (0.15, 0, 0.2).
        var deltaPos = dir.scale(currentStrength * simulationTime)
        // This clears the y component, the vertical axis in the world.
        if (settings.ignoreZ) {
            deltaPos = Vec3(deltaPos.x, 0.0, deltaPos.z)
        }


        return RootMotionFrame(
            deltaPosWorld = deltaPos,
            deltaYaw = 0.0
        )
    }

    override val isFinished: Boolean get() = status.finished

    /**
     * settings is copied, so changing ignoreZ on one copy leaves the other unchanged; direction
     * and the lambda are shared.
     */
    override fun clone(): RootMotionSource {
        val cloned = RootMotionConstantForceSource(
            id, priority, mode, direction, strength,
            duration, strengthOverTime, settings.copy()
        )
        cloned.currentTime = currentTime
        cloned.status.finished = status.finished
        cloned.status.markedForRemoval = status.markedForRemoval
        return cloned
    }

    /**
     * 重置时间（用于重复释放同一个 force）
     */
    fun resetTime() {
        currentTime = 0.0
        // markedForRemoval is left unchanged.
        status.finished = false
    }
}
