package cn.velvatec.npc.control.action

import net.minecraft.util.Mth

internal object ActionFacingYaw {
    /** Default turn cap: 24 degrees per tick. */
    const val DEFAULT_MAX_DEGREES_PER_TICK = 24.0F

    /**
     * Converts transition seconds into ticks at a fixed 20 ticks per second.
     */
    private const val TICKS_PER_SECOND = 20.0

    /**
     * Advances the yaw toward the target by at most [maxDegreesPerTick]; a non-finite or negative
     * step falls back to [DEFAULT_MAX_DEGREES_PER_TICK].
     */
    fun step(
        currentYaw: Float,
        targetYaw: Float,
        maxDegreesPerTick: Float = DEFAULT_MAX_DEGREES_PER_TICK,
    ): Float = Mth.approachDegrees(
        currentYaw,
        targetYaw,
        maxDegreesPerTick.takeIf { it.isFinite() && it >= 0.0F } ?: DEFAULT_MAX_DEGREES_PER_TICK,
    )

    /**
     * Converts a transition span into the degree budget per tick.
     * Non-finite or non-positive spans resolve to a fully snapped 180°.
     */
    fun degreesPerTickForDuration(
        currentYaw: Float,
        targetYaw: Float,
        transitionSeconds: Double,
    ): Float {
        // 180 covers any wrapped yaw difference, so one step reaches the target.
        if (!transitionSeconds.isFinite() || transitionSeconds <= 0.0) return 180.0F
        // Uses the shortest wrapped difference, so turning from 350 to 10 counts as 20 degrees,
        // not 340.
        val totalDegrees = Mth.degreesDifferenceAbs(currentYaw, targetYaw).toDouble()
        // Example: 90 degrees over 0.5 seconds is 10 ticks, giving 9 degrees per tick.
        return (totalDegrees / (transitionSeconds * TICKS_PER_SECOND)).toFloat().coerceIn(0.0F, 180.0F)
    }
}
