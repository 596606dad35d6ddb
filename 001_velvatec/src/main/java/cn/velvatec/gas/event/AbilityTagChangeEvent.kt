package cn.velvatec.gas.event

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.tags.model.GameplayTag

// ============================================================
// 激活 Tag 变化事件（ASC 级别）
// ============================================================

/**
 * 激活 Tag 变化事件。当 ASC 的激活 Tag 集合发生变化时触发。
 *
 * @property tag       发生变化的 Tag
 * @property type      变化类型：添加或移除
 * @property spec      触发变化的 AbilitySpec（可选，用于关联到具体技能）
 * @property newCount  变化后的 Tag 计数
 */
data class AbilityTagChangeEvent(
    val tag: GameplayTag,
    val type: AbilityTagChangeType,
    val spec: AbilitySpec<*>? = null,
    val newCount: Int = 0,
) {
    /**
     * Exactly one of added and removed is true, since the type has only two values.
     */
    val added: Boolean get() = type == AbilityTagChangeType.ADDED
    /**
     * newCount is not consulted here, so removed can be true while the count is still above zero.
     */
    val removed: Boolean get() = type == AbilityTagChangeType.REMOVED
}
