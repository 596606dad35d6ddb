package cn.velvatec.action.notifications.registry

/**
 * 动作条目类型定义。
 *
 * @property id 条目类型 ID。
 * @property kind 条目类别。
 * @property displayName 展示名称。
 */
data class ActionEntryTypeDefinition(
    val id: String,
    val kind: ActionEntryKind,
    val displayName: String,
)
