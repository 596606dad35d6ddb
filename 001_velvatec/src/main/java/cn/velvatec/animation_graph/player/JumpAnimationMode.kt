package cn.velvatec.animation_graph.player

/** The local player's choice of jump animation: 0 (the default) or 1 (the alternative). */
object JumpAnimationMode {
    @Volatile
    private var mode: Float = 0.0f

    fun localMode(): Float = mode

    fun setLocalMode(value: Float) {
        // NaN, infinities and values below 0.5 become 0; anything else becomes 1.
        mode = if (value.isFinite() && value >= 0.5f) 1.0f else 0.0f
    }
}
