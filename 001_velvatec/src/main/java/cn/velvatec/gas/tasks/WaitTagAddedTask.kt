package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityTagChangeType
import cn.velvatec.tags.model.GameplayTag

/**
 * 等待某个 Tag 被添加（事件驱动）。
 */
public class WaitTagAddedTask(
    spec: AbilitySpec<*>,
    tag: GameplayTag,
    immediateIfPresent: Boolean = true,
    onFinished: (AbilityTaskResult) -> Unit
) : WaitTagChangeTask(spec, tag, AbilityTagChangeType.ADDED, immediateIfPresent, onFinished)
