/*
 * Enforces that the five batch stages are each entered once, in enum order, within a single pass;
 * nextStage is never reset.
 */
package cn.velvatec.animation_graph.scheduling

internal class AnimationBatchStageOrder {
    private var nextStage = 0

    fun enter(stage: AnimationBatchStage) {
        // After the fifth stage, getOrNull yields null, so any further enter fails and reports
        // complete.
        val expected = AnimationBatchStage.entries.getOrNull(nextStage)
        check(stage == expected) {
            "animation five-stage order mismatch: expected=${expected ?: "complete"} actual=$stage"
        }
        nextStage++
    }

    fun complete() {
        check(nextStage == AnimationBatchStage.entries.size) {
            "animation five-stage execution incomplete: completed=$nextStage"
        }
    }
}
