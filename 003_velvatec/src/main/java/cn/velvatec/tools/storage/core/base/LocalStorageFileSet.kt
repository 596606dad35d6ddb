package cn.velvatec.tools.storage.core.base

import java.nio.file.Path

/**
 * One named file of an asset with its official and draft paths; generated and temporary paths are
 * only set where the board keeps such copies.
 */
data class LocalStorageFileSet(
    val name: String,
    val official: Path,
    val draft: Path,
    val generated: Path? = null,
    val temporary: Path? = null,
)
