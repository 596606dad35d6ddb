package cn.velvatec.animation_graph.player

/** The local player's choice of backward walk animation: 0 (the default) or 1 (the alternative). */
object LocomotionBackwardWalkMode {
    /**
     * It is written only through normalize, so it is always exactly 0 or 1.
     */
    @Volatile
    private var mode: Float = 0.0f

    fun localMode(): Float = mode

    fun setLocalMode(value: Float) {
        mode = normalize(value)
    }

    /** A mode value read from anywhere, as 0 or 1; non-finite values are 0. */
    fun normalize(value: Float): Float = if (value.isFinite() && value >= 0.5f) 1.0f else 0.0f
}
