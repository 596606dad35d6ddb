/*
 * Adds a loose tag built from stateName to spec.asc while the task lives and removes it in
 * onDestroy; it completes after durationTicks ticks, and the default -1 never times out.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.tags.model.GameplayTag

class StartAbilityStateTask(
    spec: AbilitySpec<*>,
    stateName: String,
    durationTicks: Int = -1,
    onFinished: (AbilityTaskResult) -> Unit = {},
) : OneShotAbilityTask(spec, onFinished) {
    // Spaces become underscores after trimming, so " Dash Attack " gives
    // ability.state.Dash_Attack.
    private val tag = GameplayTag("ability.state.${stateName.trim().replace(' ', '_')}")
    private val timeout = TimeoutCounter(durationTicks)

    override fun activate() {
        spec.asc.addLooseTag(tag)
        if (timeout.expiredImmediately) {
            finish(AbilityTaskResult.completed())
        }
    }

    override fun tick() {
        if (timeout.enabled && timeout.tick()) {
            finish(AbilityTaskResult.completed())
        }
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.removeLooseTag(tag)
    }
}
