/*
 * Per-direction rotation yaw offsets, each defaulting to zero.
 */
package cn.velvatec.animation_graph.input

data class AlsRotationYawOffsets(
    val forward: Float = 0.0f,
    val backward: Float = 0.0f,
    val left: Float = 0.0f,
    val right: Float = 0.0f,
)
