/*
 * Names the five batch stages in the order AnimationBatchStageOrder requires.
 */
package cn.velvatec.animation_graph.scheduling

internal enum class AnimationBatchStage {
    CAPTURE,
    UPDATE,
    FINISH_UPDATE,
    EVALUATE,
    COMMIT
}
