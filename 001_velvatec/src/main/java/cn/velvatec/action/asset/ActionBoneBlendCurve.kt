/*
 * Holds one bone's blend timing, which is the same four fields as ActionBlendConfig plus a bone
 * name and a flag for descendants. Sampling and every timeline operation go through the same round
 * trip: asBlendConfig builds a config, the config does the work, and the four timing fields are
 * copied back. boneName and includeDescendants are never changed by these operations. Instances
 * are immutable, and each with* method returns a new copy.
 */
package cn.velvatec.action.asset

data class ActionBoneBlendCurve(
    val boneName: String,
    val includeDescendants: Boolean = true,
    val enterTime: Double = 0.08,
    val exitTime: Double = 0.08,
    val interpolation: ActionBlendInterpolation = ActionBlendInterpolation.SMOOTH,
    val keys: List<ActionBlendCurveKey> = emptyList()
) {
    /**
     * A new config is built on every call, so each sample or resolve pays that cost. Any config
     * field not passed here, such as enabled, takes ActionBlendConfig's own default.
     */
    fun asBlendConfig(): ActionBlendConfig =
        ActionBlendConfig(
            enterTime = enterTime,
            exitTime = exitTime,
            interpolation = interpolation,
            keys = keys
        )

    fun resolvedKeys(animationLength: Double): List<ActionBlendCurveKey> =
        asBlendConfig().resolvedKeys(animationLength)

    fun sample(time: Double, animationLength: Double): Double =
        asBlendConfig().sample(time, animationLength)

    /**
     * Copies the same four fields back, so the result matches calling withBlendConfig on the
     * scaled config.
     */
    fun withScaledTimeline(previousAnimationLength: Double, animationLength: Double): ActionBoneBlendCurve {
        val scaled = asBlendConfig().withScaledTimeline(previousAnimationLength, animationLength)
        return copy(
            enterTime = scaled.enterTime,
            exitTime = scaled.exitTime,
            interpolation = scaled.interpolation,
            keys = scaled.keys
        )
    }

    fun withRetimedTimeline(previousAnimationLength: Double, animationLength: Double): ActionBoneBlendCurve =
        withBlendConfig(asBlendConfig().withRetimedTimeline(previousAnimationLength, animationLength))

    /**
     * mapTime is passed through to the config unchanged, and all key-time mapping happens there.
     */
    fun withRetimedKeyTimes(
        previousAnimationLength: Double,
        animationLength: Double,
        mapTime: (Double) -> Double
    ): ActionBoneBlendCurve =
        withBlendConfig(asBlendConfig().withRetimedKeyTimes(previousAnimationLength, animationLength, mapTime))

    fun withReconciledTimelineLength(animationLength: Double): ActionBoneBlendCurve =
        withBlendConfig(asBlendConfig().withReconciledTimelineLength(animationLength))

    fun withSyncedCurveKeys(animationLength: Double, curveKeys: List<ActionBlendCurveKey>): ActionBoneBlendCurve {
        val synced = asBlendConfig().withSyncedCurveKeys(animationLength, curveKeys)
        return copy(
            enterTime = synced.enterTime,
            exitTime = synced.exitTime,
            interpolation = synced.interpolation,
            keys = synced.keys
        )
    }

    /**
     * Only the timing fields are taken from config. Its other fields, such as enabled, are
     * dropped, and this curve's boneName and includeDescendants stay as they are.
     */
    fun withBlendConfig(config: ActionBlendConfig): ActionBoneBlendCurve =
        copy(
            enterTime = config.enterTime,
            exitTime = config.exitTime,
            interpolation = config.interpolation,
            keys = config.keys
        )

    companion object {
        // keys.toList() gives the new curve its own list, so later changes to a mutable list
        // behind config.keys do not reach it.
        fun fromBlendConfig(
            boneName: String,
            config: ActionBlendConfig,
            includeDescendants: Boolean = true
        ): ActionBoneBlendCurve =
            ActionBoneBlendCurve(
                boneName = boneName,
                includeDescendants = includeDescendants,
                enterTime = config.enterTime,
                exitTime = config.exitTime,
                interpolation = config.interpolation,
                keys = config.keys.toList()
            )
    }
}
