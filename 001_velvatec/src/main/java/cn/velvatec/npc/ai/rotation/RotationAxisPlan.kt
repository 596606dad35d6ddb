/*
 * Holds one axis's active rotation plan as an immutable sealed interface with two data class
 * forms. OneShot adds a duration in ticks, and Continuous adds a speed in degrees per tick. Both
 * share the key, owner, target, preferred direction, resolved direction and submitting tick. Each
 * form fixes its own type, so callers can branch on it.
 */
package cn.velvatec.npc.ai.rotation

/** 单轴活跃旋转计划。 */
sealed interface RotationAxisPlan {
    val key: RotationRequestAxisKey
    val owner: String
    val targetYaw: Float
    val directionPreference: RotationDirectionPreference
    /**
     * This is the resolved direction, kept apart from the preference so it can be set later.
     */
    val direction: RotationDirection
    val submittedTick: Long
    val type: RotationRequestType

    /**
     * Both forms use copy, so every other field, including submittedTick, stays the same.
     */
    fun withDirection(direction: RotationDirection): RotationAxisPlan

    /**
     * 一次性轴时间规划。
     */
    data class OneShot(
        override val key: RotationRequestAxisKey,
        override val owner: String,
        override val targetYaw: Float,
        override val directionPreference: RotationDirectionPreference,
        override val direction: RotationDirection,
        override val submittedTick: Long,
        val durationTicks: Int
    ) : RotationAxisPlan {
        /**
         * Declared in the body, so equals, hashCode and copy leave it out.
         */
        override val type: RotationRequestType = RotationRequestType.ONE_SHOT

        override fun withDirection(direction: RotationDirection): RotationAxisPlan = copy(direction = direction)
    }

    /**
     * 连续轴速度规划。
     */
    data class Continuous(
        override val key: RotationRequestAxisKey,
        override val owner: String,
        override val targetYaw: Float,
        override val directionPreference: RotationDirectionPreference,
        override val direction: RotationDirection,
        override val submittedTick: Long,
        val speedDegreesPerTick: Float
    ) : RotationAxisPlan {
        override val type: RotationRequestType = RotationRequestType.CONTINUOUS

        override fun withDirection(direction: RotationDirection): RotationAxisPlan = copy(direction = direction)
    }
}
