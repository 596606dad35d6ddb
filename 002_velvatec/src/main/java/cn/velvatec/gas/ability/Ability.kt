package cn.velvatec.gas.ability

import cn.velvatec.gas.tasks.AbilityTask

/**
 * One activation of an ability. Its spec checks canActivate, then calls activate; the tasks the
 * ability starts are ticked by the spec while it is active, and end is called once when it ends,
 * after which its tasks are ended too.
 */
abstract class Ability {
    /** Tasks started by this activation and not yet ended, in start order. */
    val tasks: MutableList<AbilityTask> = mutableListOf()

    open fun canActivate(spec: AbilitySpec<*>, context: ActivationContext): Boolean = true

    abstract fun activate(spec: AbilitySpec<*>, context: ActivationContext)

    open fun end(spec: AbilitySpec<*>, wasCancelled: Boolean) {}

    /** Starts a task: it joins the ticked tasks and is activated at once. */
    fun readyForActivation(task: AbilityTask) {
        // The task joins the list before it activates. A task that ends inside activate and calls
        // removeTask is then taken out rather than left ticking.
        tasks += task
        task.activate()
    }

    /** Called by a task that has ended, so it is no longer ticked. */
    fun removeTask(task: AbilityTask) {
        // Removes the first occurrence only; a task not in the list leaves it unchanged.
        tasks.remove(task)
    }
}
