package cn.velvatec.ui.animation_editor

/** The value span a curve graph shows, from min at the bottom to max at the top. */
data class CurveValueRange(
    val min: Float,
    val max: Float,
) {
    /**
     * Zero when min equals max, and negative if max lies below min.
     */
    val span: Float get() = max - min
}
