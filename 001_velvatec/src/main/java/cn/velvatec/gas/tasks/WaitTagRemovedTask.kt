package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityTagChangeType
import cn.velvatec.tags.model.GameplayTag

/**
 * 等待某个 Tag 被移除（事件驱动）。
 */
public class WaitTagRemovedTask(
    spec: AbilitySpec<*>,
    tag: GameplayTag,
    immediateIfAbsent: Boolean = true,
    onFinished: (AbilityTaskResult) -> Unit
) : WaitTagChangeTask(spec, tag, AbilityTagChangeType.REMOVED, immediateIfAbsent, onFinished)
