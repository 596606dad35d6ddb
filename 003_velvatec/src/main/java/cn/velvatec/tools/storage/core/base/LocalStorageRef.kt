package cn.velvatec.tools.storage.core.base

/**
 * Names one stored asset: the board it lives on, the item id inside the board (may hold '/'
 * segments) and the file slot inside the item.
 */
data class LocalStorageRef(
    val board: LocalStorageBoard,
    val id: String,
    val slot: String,
)
