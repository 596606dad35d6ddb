package cn.velvatec.animation_graph.integration

/** Outcome of configuring a hitbox timeline: whether it is active and under which owner. */
data class HitboxTimelineSetResult(
    val active: Boolean,
    val owner: String,
)
