package cn.velvatec.npc.network.editor.basic

/**
 * 把默认状态机和各辅助状态机的元数据一起下发客户端。
 */
data class NpcStateTreeOptionPayload(
    val id: String,
    val displayName: String,
    val packageId: String = "",
    val packageDisplayName: String = "",
    val packageEntryTree: String = "",
    val isDefaultTree: Boolean = false,
    val isDefaultPackage: Boolean = false,
)
