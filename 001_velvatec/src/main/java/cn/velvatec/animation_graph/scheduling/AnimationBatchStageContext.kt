/*
 * Identifies the source, side and stage of a batch for stall diagnostics.
 */
package cn.velvatec.animation_graph.scheduling

internal data class AnimationBatchStageContext(
    val source: String,
    val side: String,
    val stage: String
)
