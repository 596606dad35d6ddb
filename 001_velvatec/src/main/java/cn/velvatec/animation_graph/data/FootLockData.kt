package cn.velvatec.animation_graph.data

/** Locks the foot of [side] to [target], with strength [alpha]. */
data class FootLockData(
    val side: String = "default",
    val target: TransformData = TransformData(),
    val alpha: Float = 1.0f,
    val source: String = "",
    val priority: Int = 0,
    val reason: String = ""
)
