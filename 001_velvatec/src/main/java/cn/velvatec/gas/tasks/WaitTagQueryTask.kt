/*
 * Re-evaluates a tag query at activation and after every tag change event on the owner. It
 * completes when the match result equals triggerWhenMatched, so passing false waits for the query
 * to stop matching.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityTagChangeEvent
import cn.velvatec.tags.rule.GameplayTagQuery

/**
 * 等待 Tag 查询条件变化（事件驱动）。
 */
public class WaitTagQueryTask(
    spec: AbilitySpec<*>,
    private val query: GameplayTagQuery,
    private val triggerWhenMatched: Boolean = true,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    private val listener = { _: AbilityTagChangeEvent -> check() }

    override fun activate() {
        spec.asc.registerTagListener(listener)
        check()
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterTagListener(listener)
    }

    private fun check() {
        val matched = spec.asc.matchesTagQuery(query)
        // The payload's matched value always equals triggerWhenMatched, because completion happens
        // only when the two agree.
        if (matched == triggerWhenMatched) {
            finish(AbilityTaskResult.completed(payload = mapOf("matched" to matched)))
        }
    }
}
