package cn.velvatec.gas.event

/**
 * GameplayEffect 状态变更事件类型。
 */
enum class GameplayEffectEventType {
    /** 新的 GameplayEffect 成功应用 */
    APPLIED,
    /** GameplayEffect 被移除 */
    REMOVED,
    /** 现有 GameplayEffect 的堆叠数发生变更 */
    STACK_CHANGED,
    /** GameplayEffect 应用请求因免疫规则被拒绝 */
    BLOCKED_IMMUNITY
}
