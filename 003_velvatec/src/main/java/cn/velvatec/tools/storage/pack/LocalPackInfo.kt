package cn.velvatec.tools.storage.pack

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import java.nio.file.Path

/**
 * What pack.json says about a pack, plus where it was read from. Every board is declared, enabled
 * by default.
 */
data class LocalPackInfo(
    val id: String,
    val displayName: String = "",
    val description: String = "",
    val version: String = "1.0",
    val boards: Map<LocalStorageBoard, LocalPackBoardInfo> = LocalPackBoardInfo.defaults(),
    val sourceRoot: Path? = null,
    val physicalPath: Path? = null,
    val backendId: String = "",
)
