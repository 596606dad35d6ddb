/*
 * Holds one tick of animation-sampled root motion, pushed in by updateFromAccumulator, and returns
 * it scaled by weight from step. step ignores its time arguments and context, so every call
 * returns the same delta until the next update or clear. The source never reports finished and its
 * duration is -1, so clear is what stops its motion.
 */
package cn.velvatec.animation.root_motion.source

import net.minecraft.world.phys.Vec3

/**
 * 动画驱动的RootMotion源
 * 由RootMotionAccumulator在每tick从动画数据更新
 */
class RootMotionAnimationSource(
    override val id: Int
) : RootMotionSource {
    // 优先级
    override val priority: Int = 0
    /**
     * This is a var because updateFromAccumulator and clear overwrite it, and clone copies it.
     */
    override var mode: RootMotionAccumulateMode = RootMotionAccumulateMode.ADDITIVE

    override val duration: Double = -1.0 // 持续存在，不自动结束
    override val status: RootMotionStatus = RootMotionStatus()
    override val settings: RootMotionSettings = RootMotionSettings()

    // ========== 缓存字段 ==========
    /**
     * 缓存的deltaWorldPos（由RootMotionAccumulator注入/更新）
     * 注意：该值来自动画采样，不应在step()内被覆盖
     */
    private var cachedDeltaPos: Vec3 = Vec3.ZERO

    /**
     * 缓存的deltaBodyYaw（由RootMotionAccumulator注入/更新）
     * 注意：该值来自动画采样，不应在step()内被覆盖
     */
    private var cachedDeltaYaw: Double = 0.0

    /**
     * 缓存的weight（0.0-1.0，用于混合过渡）
     * 注意：该值由动画系统注入，不应在step()内被覆盖
     */
    private var weight: Double = 1.0


    /**
     * 更新缓存数据（由RootMotionAccumulator调用）
     * 一次性写入deltaPos/deltaYaw/weight/mode
     */
    fun updateFromAccumulator(
        deltaPos: Vec3,
        deltaYaw: Double,
        w: Double,
        accumulateMode: RootMotionAccumulateMode
    ) {
        this.cachedDeltaPos = deltaPos
        this.cachedDeltaYaw = deltaYaw
        // Clamping keeps step from amplifying or flipping the delta: 1.4 becomes 1.0 and -0.2
        // becomes 0.0.
        this.weight = w.coerceIn(0.0, 1.0)
        this.mode = accumulateMode
    }

    /**
     * Example: cached (0.2, 0, 0.4), yaw 0.1 and weight 0.5 give (0.1, 0, 0.2) and yaw 0.05;
     * settings.ignoreZ is not applied here.
     */
    override fun step(simulationTime: Double, tickTime: Double, context: RootMotionContext): RootMotionFrame {
        // 由RootMotionAccumulator注入的deltaPos已经是增量，直接使用缓存值
        val deltaPos = cachedDeltaPos

        // 应用权重缩放（用于平滑过渡）
        val weightedPos = deltaPos.scale(weight)

        // 输出Frame（deltaRootMotion由动画数据决定）
        return RootMotionFrame(
            deltaPosWorld = weightedPos,
            deltaYaw = cachedDeltaYaw * weight
        )
    }

    // 动画层不主动结束，由动画状态机控制
    override val isFinished: Boolean get() = false

    /**
     * status and settings are not copied, so the clone starts with fresh defaults.
     */
    override fun clone(): RootMotionSource {
        // 创建副本，复制缓存数据与模式
        val cloned = RootMotionAnimationSource(id)
        cloned.cachedDeltaPos = cachedDeltaPos
        cloned.cachedDeltaYaw = cachedDeltaYaw
        cloned.weight = weight
        cloned.mode = mode
        return cloned
    }


    /**
     * 清除（动画结束时调用）
     */
    fun clear() {
        cachedDeltaPos = Vec3.ZERO
        cachedDeltaYaw = 0.0
        // With weight 0, any step after clear yields a zero frame even before new data arrives.
        weight = 0.0
        mode = RootMotionAccumulateMode.ADDITIVE
    }
}
