/*
 * Holds per-axis turn rates in degrees per tick, checked on construction, and maps a RotationAxis
 * to its rate through forAxis; DEFAULT turns the head twice as fast as root and body.
 */
package cn.velvatec.npc.ai.rotation

data class RotationAxisSpeeds(
    val rootDegreesPerTick: Float,
    val bodyDegreesPerTick: Float,
    val headDegreesPerTick: Float
) {
    init {
        // Rejects NaN, infinite and negative rates; zero passes.
        require(rootDegreesPerTick.isFinite() && rootDegreesPerTick >= 0F) { "Root speed must be finite and non-negative" }
        require(bodyDegreesPerTick.isFinite() && bodyDegreesPerTick >= 0F) { "Body speed must be finite and non-negative" }
        require(headDegreesPerTick.isFinite() && headDegreesPerTick >= 0F) { "Head speed must be finite and non-negative" }
    }

    fun forAxis(axis: RotationAxis): Float =
        when (axis) {
            RotationAxis.ROOT -> rootDegreesPerTick
            RotationAxis.BODY -> bodyDegreesPerTick
            RotationAxis.HEAD -> headDegreesPerTick
        }

    companion object {
        val DEFAULT = RotationAxisSpeeds(
            rootDegreesPerTick = 12F,
            bodyDegreesPerTick = 12F,
            headDegreesPerTick = 24F
        )
    }
}
