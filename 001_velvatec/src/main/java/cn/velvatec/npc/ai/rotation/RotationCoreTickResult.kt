/*
 * Reports one tick's outcome: advanced frame, chosen plan, changed axes, completed requests.
 */
package cn.velvatec.npc.ai.rotation

data class RotationCoreTickResult(
    val frame: RotationFrame,
    val plan: RotationPlan,
    val changedAxes: Set<RotationAxis>,
    val completedAxes: Set<RotationRequestAxisKey>
)
