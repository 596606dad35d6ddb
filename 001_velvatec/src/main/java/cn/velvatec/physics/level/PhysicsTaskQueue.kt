package cn.velvatec.physics.level

import java.util.Collections
import java.util.EnumMap
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Work handed to the physics thread from other threads. Tasks wait in a queue per phase and run
 * when the physics step processes that phase: PRE before the step, POST after it, ALL in both
 * (each task still runs once).
 */
interface PhysicsTaskQueue {
    fun submitTask(phase: PhysicsTaskPhase, task: () -> Unit) {
        PhysicsTaskQueues.of(this)[phase]!!.add(task)
    }

    /** Runs [task] at the next phase the physics step processes. */
    fun submitImmediateTask(task: () -> Unit) {
        submitTask(PhysicsTaskPhase.ALL, task)
    }

    /** Runs and removes the tasks waiting for [phase], including those they submit meanwhile. */
    fun processTasks(phase: PhysicsTaskPhase) {
        val queue = PhysicsTaskQueues.of(this)[phase]!!
        while (true) {
            val task = queue.poll() ?: break
            task()
        }
    }
}

/** The task queues of each [PhysicsTaskQueue], kept as long as it is. */
private object PhysicsTaskQueues {
    private val queues: MutableMap<PhysicsTaskQueue, EnumMap<PhysicsTaskPhase, ConcurrentLinkedQueue<() -> Unit>>> =
        Collections.synchronizedMap(WeakHashMap())

    fun of(owner: PhysicsTaskQueue): EnumMap<PhysicsTaskPhase, ConcurrentLinkedQueue<() -> Unit>> =
        queues.getOrPut(owner) {
            EnumMap<PhysicsTaskPhase, ConcurrentLinkedQueue<() -> Unit>>(PhysicsTaskPhase::class.java).apply {
                PhysicsTaskPhase.entries.forEach { put(it, ConcurrentLinkedQueue()) }
            }
        }
}
