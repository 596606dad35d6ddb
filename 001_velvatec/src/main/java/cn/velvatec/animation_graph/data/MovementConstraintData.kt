package cn.velvatec.animation_graph.data

/** Limits the host's own movement while the graph drives the entity. */
data class MovementConstraintData(
    val suppressVanillaStepUp: Boolean = false,
    val freezeX: Boolean = false,
    val freezeY: Boolean = false,
    val freezeZ: Boolean = false,
    val customSweep: Boolean = false,
    val maxStepHeight: Double? = null,
    val source: String = "",
    val priority: Int = 0,
    val reason: String = ""
)
