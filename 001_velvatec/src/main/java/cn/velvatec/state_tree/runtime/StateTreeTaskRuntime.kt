/*
 * Gives a state-tree task its runtime identity, tick and timeline clocks, active states and
 * per-task resource cleanup.
 */
package cn.velvatec.state_tree.runtime

interface StateTreeTaskRuntime {
    fun getTaskRuntimeId(): Any

    fun gameTick(): Long

    fun timelineMs(): Long

    fun activeStates(): List<String>

    fun captureTaskResourceCleanup(taskId: String): (() -> Int)? = null

    fun cleanupTaskResources(taskId: String): Int
}
