package cn.velvatec.animation_graph.integration

import cn.velvatec.physics.query.PhysicsQueryTypes

/**
 * Captures the already-bound query view together with its generation identity.
 * A captured snapshot is current only while both the view and its generation still match.
 */
data class CapturedAnimationQuerySnapshot(
    val view: PhysicsQueryTypes,
    val generation: Long,
    val publishedPhysicsSequence: Long,
) {
    /**
     * Built once per snapshot, so every ray query through this view checks currency against this
     * capture's generation and sequence.
     */
    val guardedRayView: PhysicsQueryTypes = CapturedAnimationRayQueryView(this)

    /**
     * Returns whether the captured view is still current.
     */
    fun isCurrent(): Boolean {
        // Zero or negative generation or sequence counts as never published, so a default snapshot
        // is never current.
        return view.isReady() &&
            generation > 0L &&
            publishedPhysicsSequence > 0L &&
            view.generation == generation &&
            view.publishedPhysicsSequence == publishedPhysicsSequence
    }
}
