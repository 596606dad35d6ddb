package cn.velvatec.gas.event

/**
 * Tag 变化类型。
 */
enum class AbilityTagChangeType {
    /** 激活 Tag 被添加 */
    ADDED,
    /** 激活 Tag 被移除 */
    REMOVED,
}
