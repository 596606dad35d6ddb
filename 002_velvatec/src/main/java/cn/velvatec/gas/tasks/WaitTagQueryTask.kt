/*
 * Finishes an ability task once the owner's tag query result equals the wanted state, reporting
 * that result as the "matched" payload. It checks once on activation and again on each tag change
 * event, with the listener registered in activate and removed in onDestroy.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityTagChangeEvent
import cn.velvatec.tags.rule.GameplayTagQuery

import kotlin.collections.mapOf

/**
 * 等待某个标签查询进入或离开匹配状态。
 */
class WaitTagQueryTask(
    spec: AbilitySpec<*>,
    private val query: GameplayTagQuery,
    private val triggerWhenMatched: Boolean = true,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {

    /**
     * Kept in a field so the same function instance is passed to both register and unregister; the
     * event contents are ignored and the whole query is re-evaluated.
     */
    private val listener: (AbilityTagChangeEvent) -> Unit = {
        check()
    }

    override fun activate() {
        spec.asc.registerTagListener(listener)
        // Checking right after registering lets a query already in the wanted state finish without
        // waiting for a change.
        check()
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterTagListener(listener)
    }

    private fun check() {
        val matched = spec.asc.matchesTagQuery(query)

        // For example, with triggerWhenMatched false the task finishes when the query stops
        // matching, with matched=false.
        if (matched == triggerWhenMatched) {
            finish(
                AbilityTaskResult.completed(
                    payload = mapOf(
                        "matched" to matched
                    )
                )
            )
        }
    }
}
