package cn.velvatec.tools.blueprint.client.state_tree.model

/** A rubber-band selection from where the drag started to where the cursor is now, in screen pixels. */
data class StateTreeSelectionBox(
    val startX: Double,
    val startY: Double,
    val endX: Double,
    val endY: Double,
) {
    /** The box with its corners in order, whichever way it was dragged. */
    fun normalized(): StateTreeScreenRect? {
        // A NaN or infinite coordinate gives no rectangle rather than one with a NaN size.
        if (!startX.isFinite() || !startY.isFinite() || !endX.isFinite() || !endY.isFinite()) return null
        // For example, a drag from (50, 40) to (10, 70) gives x 10, y 40, w 40, h 30.
        return StateTreeScreenRect(minOf(startX, endX), minOf(startY, endY), kotlin.math.abs(endX - startX), kotlin.math.abs(endY - startY))
    }
}
