package cn.velvatec.npc.ai.rotation

/** Planner output: an ordered execution plan plus the shared direction used by every planned axis. */
data class RotationPlan(
    val axisOptions: Map<RotationAxis, RotationAxisPlanOptions>,
    val dominantDirection: RotationDirection,
    val directionSource: RotationDirectionSource,
    val executionOrder: List<RotationAxis>,
    val axes: Map<RotationAxis, RotationAxisPlan> = axisOptions.mapValues { it.value.select(dominantDirection) },
) {
    // The empty plan makes execution a no-op.
    companion object {
        val EMPTY = RotationPlan(
            axisOptions = emptyMap(),
            dominantDirection = RotationDirection.NONE,
            directionSource = RotationDirectionSource.NONE,
            executionOrder = emptyList(),
            axes = emptyMap(),
        )
    }
}
