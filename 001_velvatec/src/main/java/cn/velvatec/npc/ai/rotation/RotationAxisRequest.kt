package cn.velvatec.npc.ai.rotation

/**
 * A request names a target yaw and a direction preference; the subtypes differ only in how the
 * pace is given.
 */
sealed interface RotationAxisRequest {
    val targetYaw: Float
    val direction: RotationDirectionPreference

    /**
     * Reaches the target over a given number of ticks.
     */
    data class OneShot(
        override val targetYaw: Float,
        val durationTicks: Int,
        override val direction: RotationDirectionPreference = RotationDirectionPreference.AUTO
    ) : RotationAxisRequest

    /**
     * Rotates toward the target at a fixed angular speed.
     */
    data class Continuous(
        override val targetYaw: Float,
        val speedDegreesPerTick: Float,
        override val direction: RotationDirectionPreference = RotationDirectionPreference.AUTO
    ) : RotationAxisRequest
}
