package cn.velvatec.tools.storage.core.sync

import cn.velvatec.tools.storage.core.base.LocalStorageFileKind
import cn.velvatec.tools.storage.core.base.LocalStorageRef

/** One file changed by a storage action; fileId names the file set when the asset has several. */
data class LocalStorageChange(
    val ref: LocalStorageRef,
    val kind: LocalStorageFileKind,
    val fileId: String? = null,
)
