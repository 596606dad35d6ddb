package cn.velvatec.animation_graph.data

/** Drives the IK effector of [side] towards [target], with strength [alpha]. */
data class IkTargetData(
    val side: String = "default",
    val target: TransformData = TransformData(),
    val alpha: Float = 1.0f,
    val source: String = "",
    val priority: Int = 0,
    val reason: String = ""
)
