package cn.velvatec.animation.rotation

/**
 * A turn-in-place the graph is asked to play, with its signed [angle] in degrees (positive turns
 * right). It is passed to the graph as a number: 0 for none, then 1..4 in declaration order.
 */
enum class RotationTurnRequest(val angle: Float) {
    NONE(0f),
    LEFT_90(-90f),
    RIGHT_90(90f),
    LEFT_180(-180f),
    RIGHT_180(180f);

    /**
     * Reordering the entries changes the numbers the graph receives.
     */
    fun toParamValue(): Float = ordinal.toFloat()
}
