package cn.velvatec.tools.storage.core.board

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageFiles
import cn.velvatec.tools.storage.core.base.LocalStoragePrecheckResult
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.sync.LocalStorageAction

/** Tells LocalBoardStorage where one board keeps its files and which actions it allows. */
interface LocalBoardStorageAdapter {
    val board: LocalStorageBoard

    /** When true, multi-file actions on this board roll back every file if one of them fails. */
    val rollbackMultiFileChanges: Boolean get() = false

    /**
     * Every asset the board holds. LocalPackAdapter lists official files only.
     */
    fun scan(): List<LocalStorageRef>

    fun files(ref: LocalStorageRef): LocalStorageFiles

    /**
     * The default allows every action. An adapter overrides it to refuse one, giving messages that
     * say why.
     */
    fun precheck(
        action: LocalStorageAction,
        ref: LocalStorageRef,
        destination: LocalStorageRef?,
    ): LocalStoragePrecheckResult = LocalStoragePrecheckResult.OK
}
