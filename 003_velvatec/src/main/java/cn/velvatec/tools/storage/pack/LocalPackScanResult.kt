package cn.velvatec.tools.storage.pack

import cn.velvatec.tools.storage.core.base.LocalStorageBoard

/** Every official file of one pack, board by board. */
data class LocalPackScanResult(
    val packId: String,
    val boards: Map<LocalStorageBoard, List<LocalPackEntry>>,
) {
    /**
     * A board with no files in this pack yields an empty list, never null.
     */
    fun entries(board: LocalStorageBoard): List<LocalPackEntry> = boards[board].orEmpty()
}
