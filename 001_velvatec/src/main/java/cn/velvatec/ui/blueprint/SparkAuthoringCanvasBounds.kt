package cn.velvatec.ui.blueprint

/**
 * Content rectangle of a hosted authoring canvas, in GUI coordinates, handed to the host on every
 * draw and pointer call.
 */
data class SparkAuthoringCanvasBounds(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
