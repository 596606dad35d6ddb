/*
 * Keeps an insertion-ordered table of duration-limited tasks keyed by trimmed id, each carrying
 * callbacks for evaluation, timeout, per-tick work and completion. Callers start a task with
 * ensureLifecycleTask, which does nothing for an id already present, and then drive every task by
 * calling tick with a time from the same clock as runtime.timelineMs(). A terminal status removes
 * the task, calls onComplete and releases its resources through the runtime. Cancellation removes
 * the task and releases its resources without calling onComplete. Exceptions from the evaluate,
 * timeout and onRunning callbacks become FAILED instead of propagating.
 */
package cn.velvatec.state_tree.runtime

import cn.velvatec.npc.DbeNpc
import java.util.function.Consumer
import java.util.function.Supplier

/**
 * Manages duration-based lifecycle tasks for the State Tree runtime.
 */
class StateTreeTaskScheduler(private val runtime: StateTreeTaskRuntime) {

    /**
     * One active task. Runtime owns only scheduling and status storage; domain actions are injected as callbacks.
     */
    private class LifecycleTask(
        val id: String,
        val title: String,
        val ownerStateId: String?,
        val order: Int,
        val startTick: Long,
        val startMs: Long,
        val durationMs: Long,
        val evaluateStatus: Supplier<StateTreeTaskStatus>,
        val timeoutStatus: Supplier<StateTreeTaskStatus>,
        val onRunning: Runnable?,
        val onComplete: Consumer<StateTreeTaskStatus>?
    ) {
        /**
         * Starts as RUNNING and is changed only by complete(), which ignores tasks whose status is
         * already terminal.
         */
        var status: StateTreeTaskStatus = StateTreeTaskStatus.RUNNING
    }

    /**
     * Linked map so iteration follows insertion order; tick sorts running tasks by their order
     * field, and ties keep this map order.
     */
    private val tasks = linkedMapOf<String, LifecycleTask>()

    /**
     * Starts a lifecycle task once and immediately returns its status.
     */
    fun ensureLifecycleTask(
        id: String,
        title: String,
        ownerStateId: String?,
        durationMs: Long,
        evaluateStatus: Supplier<StateTreeTaskStatus>,
        timeoutStatus: Supplier<StateTreeTaskStatus>,
        onRunning: Runnable? = null,
        onComplete: Consumer<StateTreeTaskStatus>? = null
    ): StateTreeTaskStatus {
        val cleanId = id.trim()
        // A blank id, after trimming, stores nothing and reports FAILED at once.
        if (cleanId.isBlank()) {
            return StateTreeTaskStatus.FAILED
        }

        // A task under the same id is not restarted: its stored status is returned and every new
        // argument, including the callbacks, is ignored.
        tasks[cleanId]?.let { existing ->
            DbeNpc.LOGGER.debug(
                "StateTreeTaskScheduler: lifecycle_task_reused tree={} task={} ownerState={} status={} active={}",
                runtime.getTaskRuntimeId(), cleanId, existing.ownerStateId, existing.status, runtime.activeStates()
            )
            return existing.status
        }

        // The timeout in resolveLifecycleStatus compares tick's nowMs against this start time, so
        // both values must come from the same clock.
        val startMs = runtime.timelineMs()
        val startTick = runtime.gameTick()
        // Negative durations are clamped to 0, which makes the timeout supplier run on the first
        // tick where evaluate is not terminal; a blank title falls back to the id.
        val task = LifecycleTask(
            cleanId,
            if (title.isBlank()) cleanId else title,
            ownerStateId,
            tasks.size,
            startTick,
            startMs,
            durationMs.coerceAtLeast(0L),
            evaluateStatus,
            timeoutStatus,
            onRunning,
            onComplete
        )
        tasks[cleanId] = task
        DbeNpc.LOGGER.debug(
            "StateTreeTaskScheduler: lifecycle_task_started tree={} task={} ownerState={} durationMs={} startTick={} startMs={} active={}",
            runtime.getTaskRuntimeId(), cleanId, ownerStateId, task.durationMs, startTick, startMs, runtime.activeStates()
        )
        // A new task always reports RUNNING here, because nothing is evaluated until the next
        // tick.
        return task.status
    }

    /**
     * Cancels and removes an existing task so it can start again later.
     */
    fun resetLifecycleTask(id: String, reason: String = "restart") {
        val cleanId = id.trim()
        if (cleanId.isBlank()) return
        // Removing the entry lets a later ensureLifecycleTask with this id create a fresh task
        // with a new start time; onComplete is not called.
        tasks[cleanId]?.let { cancelTask(it, reason.ifBlank { "restart" }) }
    }

    /**
     * Ticks all running lifecycle tasks.
     */
    fun tick(nowMs: Long) {
        // Copying the map values first lets callbacks add or remove tasks without disturbing this
        // loop.
        val snapshot = tasks.values
            .filter { it.status == StateTreeTaskStatus.RUNNING }
            .sortedBy { it.order }

        for (task in snapshot) {
            // Identity check skips tasks that an earlier callback in this tick removed or replaced
            // with a new task under the same id.
            if (tasks[task.id] !== task) continue
            if (!isOwnerStateActive(task)) {
                cancelTask(task, "inactive_state")
                continue
            }

            // Per task the order is owner check, then evaluate, then timeout, and onRunning runs
            // only if the task is still RUNNING after those.
            val evaluated = resolveLifecycleStatus(task, nowMs)
            if (evaluated.isTerminal) {
                complete(task, evaluated)
                continue
            }

            val running = runLifecycleRunning(task)
            if (running.isTerminal) {
                complete(task, running)
            }
        }
    }

    /**
     * Cancels tasks whose owner state is no longer active.
     */
    fun cancelInactiveTasks(activeStates: Set<String>) {
        // Tasks with no owner state are never cancelled here.
        tasks.values.filter { task ->
            val ownerStateId = task.ownerStateId
            ownerStateId != null && !activeStates.contains(ownerStateId)
        }.toList().forEach { task ->
            cancelTask(task, "inactive_state")
        }
    }

    /**
     * Cancels all tasks and their resources.
     */
    fun clearAll() {
        // Each task is cancelled so its resources are released, and only then is the table
        // emptied.
        tasks.values.toList().forEach { cancelTask(it, "clear_all") }
        tasks.clear()
    }

    private fun resolveLifecycleStatus(task: LifecycleTask, nowMs: Long): StateTreeTaskStatus {
        val evaluated = safeLifecycleStatus(task, task.evaluateStatus, "evaluate")
        if (evaluated.isTerminal) return evaluated
        // Example: startMs 1000, durationMs 500, nowMs 1500 gives 1500 >= 1500, so the timeout
        // supplier decides; if it returns RUNNING, it is asked again on every later tick.
        if (nowMs >= task.startMs + task.durationMs) {
            return safeLifecycleStatus(task, task.timeoutStatus, "timeout")
        }
        return StateTreeTaskStatus.RUNNING
    }

    private fun safeLifecycleStatus(
        task: LifecycleTask,
        supplier: Supplier<StateTreeTaskStatus>,
        phase: String
    ): StateTreeTaskStatus {
        return try {
            // A null returned by a Java supplier counts as RUNNING.
            supplier.get() ?: StateTreeTaskStatus.RUNNING
        } catch (exception: Exception) {
            DbeNpc.LOGGER.warn(
                "StateTreeTaskScheduler: lifecycle_task_error tree={} task={} phase={}",
                runtime.getTaskRuntimeId(), task.id, phase, exception
            )
            StateTreeTaskStatus.FAILED
        }
    }

    private fun runLifecycleRunning(task: LifecycleTask): StateTreeTaskStatus {
        return try {
            task.onRunning?.run()
            StateTreeTaskStatus.RUNNING
        } catch (exception: Exception) {
            DbeNpc.LOGGER.warn(
                "StateTreeTaskScheduler: lifecycle_task_error tree={} task={} phase=running",
                runtime.getTaskRuntimeId(), task.id, exception
            )
            StateTreeTaskStatus.FAILED
        }
    }

    private fun complete(task: LifecycleTask, status: StateTreeTaskStatus) {
        if (task.status.isTerminal) return
        task.status = status
        // The cleanup is captured before onComplete runs; the finally block uses it, so resources
        // are released even if onComplete throws, although that exception still leaves tick.
        val cleanup = runtime.captureTaskResourceCleanup(task.id)
        if (tasks[task.id] === task) {
            tasks.remove(task.id)
        }
        DbeNpc.LOGGER.debug(
            "StateTreeTaskScheduler: lifecycle_task_completed tree={} task={} ownerState={} status={}",
            runtime.getTaskRuntimeId(), task.id, task.ownerStateId, status
        )
        try {
            task.onComplete?.accept(status)
        } finally {
            cleanupTaskResources(task, "complete", cleanup)
        }
    }

    private fun cancelTask(task: LifecycleTask, reason: String) {
        // Removal only happens when this exact instance is stored, so a newer task registered
        // under the same id is left in place.
        if (tasks[task.id] === task) {
            tasks.remove(task.id)
        }
        DbeNpc.LOGGER.debug(
            "StateTreeTaskScheduler: lifecycle_task_cancelled tree={} task={} ownerState={} status={} reason={} startTick={} startMs={} active={}",
            runtime.getTaskRuntimeId(), task.id, task.ownerStateId, task.status, reason, task.startTick, task.startMs, runtime.activeStates()
        )
        cleanupTaskResources(task, reason)
    }

    private fun isOwnerStateActive(task: LifecycleTask): Boolean {
        // Tasks without an owner state count as always active.
        val ownerStateId = task.ownerStateId ?: return true
        return runtime.activeStates().contains(ownerStateId)
    }

    private fun cleanupTaskResources(task: LifecycleTask, reason: String, cleanup: (() -> Int)? = null) {
        val closed = try {
            // Prefers the cleanup captured in complete, otherwise asks the runtime by id; the
            // result is a count of closed resources, and a failure is logged and counted as 0.
            cleanup?.invoke() ?: runtime.cleanupTaskResources(task.id)
        } catch (exception: Exception) {
            DbeNpc.LOGGER.warn(
                "StateTreeTaskScheduler: lifecycle_task_cleanup_error tree={} task={} reason={}",
                runtime.getTaskRuntimeId(), task.id, reason, exception
            )
            0
        }
        if (closed > 0) {
            DbeNpc.LOGGER.debug(
                "StateTreeTaskScheduler: lifecycle_task_resources_closed tree={} task={} reason={} count={}",
                runtime.getTaskRuntimeId(), task.id, reason, closed
            )
        }
    }
}
