package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityTagChangeType
import cn.velvatec.tags.model.GameplayTag

/**
 * 等待某个标签被移除。
 */
class WaitTagRemovedTask(
    spec: AbilitySpec<*>,
    tag: GameplayTag,
    immediateIfAbsent: Boolean = true,
    onFinished: (AbilityTaskResult) -> Unit
) : WaitTagChangeTask(
    spec = spec,
    tag = tag,
    type = AbilityTagChangeType.REMOVED,
    immediateIfSatisfied = immediateIfAbsent,
    onFinished = onFinished
)
