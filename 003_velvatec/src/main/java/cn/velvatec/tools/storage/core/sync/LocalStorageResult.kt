package cn.velvatec.tools.storage.core.sync

import cn.velvatec.tools.storage.core.base.LocalStorageFilesStatus
import cn.velvatec.tools.storage.core.base.LocalStorageRef

/**
 * Outcome of one storage action on one asset: the files it changed, a message when it did not
 * succeed, and for STATUS the files found on disk.
 */
data class LocalStorageResult(
    val ref: LocalStorageRef,
    val action: LocalStorageAction,
    val ok: Boolean,
    val changes: List<LocalStorageChange> = emptyList(),
    val message: String = "",
    val status: LocalStorageFilesStatus? = null,
)
