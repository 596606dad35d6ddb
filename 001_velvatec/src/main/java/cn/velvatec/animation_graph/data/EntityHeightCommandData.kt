package cn.velvatec.animation_graph.data

/** Changes the entity's height: to [targetHeight] when set, else by [heightDelta]. */
data class EntityHeightCommandData(
    val heightDelta: Double = 0.0,
    val targetHeight: Double? = null,
    val keepTop: Boolean = true,
    val smoothSeconds: Double = 0.0,
    val source: String = "",
    val priority: Int = 0,
    val reason: String = ""
)
