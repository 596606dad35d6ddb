package cn.velvatec.action.editor.blueprint

/** 节点编辑器用的 packId + actionId 选项。 */
data class ActionChoice(
    val packId: String,
    val actionId: String,
)
