/*
 * Holds an animation name plus an optional source model path and type.
 */
package cn.velvatec.animation_graph.nodes

data class ClipExternalBinding(
    val animationName: String,
    val sourceModelPath: String? = null,
    val sourceModelType: String? = null
)
