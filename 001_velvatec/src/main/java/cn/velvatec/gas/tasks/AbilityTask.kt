/*
 * Base unit of ability work: subclasses override activate and tick, and end runs only once,
 * calling onDestroy and then detaching the task from each of spec.activeAbilities.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec

abstract class AbilityTask( 
    val spec: AbilitySpec<*>
) {
    var isFinished: Boolean = false
        private set

    open fun activate() {}

    open fun tick() {}

    open fun onDestroy(ownerFinished: Boolean) {}

    fun end(ownerFinished: Boolean) {
        // Repeated end calls return here, so onDestroy and the removal run at most once per task.
        if (isFinished) return
        isFinished = true
        onDestroy(ownerFinished)

        spec.activeAbilities.forEach {
            it.removeTask(this)
        }
    }
}
