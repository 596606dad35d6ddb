package cn.velvatec.physics.level

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Work handed to the physics thread from other threads. Tasks wait in a queue per phase and run
 * when the physics step processes that phase: PRE before the step, POST after it, ALL in both
 * (each task still runs once).
 */
interface PhysicsTaskQueue {
    val immediateQueue: ConcurrentHashMap<PhysicsTaskPhase, ConcurrentLinkedDeque<() -> Unit>>

    fun submitTask(phase: PhysicsTaskPhase, task: () -> Unit) {
        // A phase's queue is created on its first submit. computeIfAbsent keeps concurrent
        // submitters on one queue.
        immediateQueue.computeIfAbsent(phase) { ConcurrentLinkedDeque() }.add(task)
    }

    /** Runs [task] at the next phase the physics step processes. */
    fun submitImmediateTask(task: () -> Unit) {
        submitTask(PhysicsTaskPhase.ALL, task)
    }

    /** Runs and removes the tasks waiting for [phase], including those they submit meanwhile. */
    fun processTasks(phase: PhysicsTaskPhase) {
        // No queue for this phase means nothing was ever submitted to it.
        val queue = immediateQueue[phase] ?: return
        while (true) {
            // Polling until empty means tasks submitted during the drain run in this same pass. A
            // task that resubmits itself every time keeps this loop from returning.
            val task = queue.poll() ?: break
            task()
        }
    }
}
