package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityLifecycleEvent
import cn.velvatec.gas.event.AbilityLifecyclePhase

/**
 * Waits for one lifecycle phase of an ability on the same component, then finishes once with the
 * event as payload. A null abilityId accepts any ability; otherwise it is compared with the
 * ability type's registry key (e.g. "dbe:basic_attack").
 */
open class WaitAbilityLifecycleTask(
    spec: AbilitySpec<*>,
    private val phase: AbilityLifecyclePhase,
    private val abilityId: String?,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {
    /**
     * The match is an exact string comparison, so the id must include its namespace.
     */
    private val listener: (AbilityLifecycleEvent) -> Unit = { event ->
        if (event.phase == phase && (abilityId == null || event.spec.abilityType.registryKey.toString() == abilityId)) {
            // Finishing ends the task; later matching events are ignored.
            finish(AbilityTaskResult.completed(payload = event))
        }
    }

    override fun activate() {
        // Registered only at activation, so phases fired before then are never seen.
        spec.asc.registerLifecycleListener(listener)
    }

    /**
     * Runs for every exit, so the listener never outlives the task.
     */
    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterLifecycleListener(listener)
    }
}
