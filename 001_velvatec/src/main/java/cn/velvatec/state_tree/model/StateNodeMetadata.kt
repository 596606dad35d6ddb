package cn.velvatec.state_tree.model

/**
 * 状态节点元数据
 *
 * 包含状态节点的一些扩展配置信息，如选择策略等。
 *
 * @property selectionStrategy 选择策略，可为空
 */
data class StateNodeMetadata(
    val selectionStrategy: SelectionStrategy? = null,
)
