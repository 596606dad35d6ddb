/*
 * Bundles a tick's frame with the moved axes and completed one-shot keys.
 */
package cn.velvatec.npc.ai.rotation

data class RotationExecutionResult(
    val frame: RotationFrame,
    val changedAxes: Set<RotationAxis>,
    val completedAxes: Set<RotationRequestAxisKey>,
)
