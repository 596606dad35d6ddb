package cn.velvatec.tools.storage.core.board

import cn.velvatec.tools.storage.core.sync.LocalStorageAction

/** One action a storage board offers; syncAction is the storage operation behind it, if any. */
data class LocalBoardAction(
    val name: String,
    val scope: LocalBoardActionScope,
    val phase: LocalBoardActionPhase,
    val syncAction: LocalStorageAction? = null,
)
