package cn.velvatec.tools.storage.core.board

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef

/** The assets found on one board. */
data class LocalBoardStorageScanResult(
    val board: LocalStorageBoard,
    val entries: List<LocalStorageRef>,
)
