/*
 * Completes when the owner's tag events report the chosen change type for a tag that matches the
 * target. It listens from activation until destroy. With the immediate flag set, an already
 * present tag satisfies ADDED and an already absent tag satisfies REMOVED.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityTagChangeEvent
import cn.velvatec.gas.event.AbilityTagChangeType
import cn.velvatec.tags.model.GameplayTag

/**
 * 等待某个 Tag 发生指定类型的变化（事件驱动），可选在激活时立即检查当前状态。
 */
public open class WaitTagChangeTask(
    spec: AbilitySpec<*>,
    private val tag: GameplayTag,
    private val type: AbilityTagChangeType,
    private val immediateIfSatisfied: Boolean = true,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    /**
     * The listener lambda is kept in a field so onDestroy can unregister the same instance that
     * activate registered.
     */
    private val listener: (AbilityTagChangeEvent) -> Unit = { e ->
        if (e.type == type && e.tag.matches(tag)) {
            finish(AbilityTaskResult.completed(payload = mapOf("tag" to e.tag.path)))
        }
    }

    override fun activate() {
        spec.asc.registerTagListener(listener)
        // With the flag off, only later events can finish the task.
        if (!immediateIfSatisfied) return
        val has = spec.asc.hasTag(tag)
        when (type) {
            AbilityTagChangeType.ADDED -> if (has) finish(AbilityTaskResult.completed(payload = mapOf("tag" to tag.path)))
            AbilityTagChangeType.REMOVED -> if (!has) finish(AbilityTaskResult.completed(payload = mapOf("tag" to tag.path)))
        }
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterTagListener(listener)
    }
}
