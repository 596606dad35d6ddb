package cn.velvatec.tools.storage.pack

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageFiles
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.board.LocalBoardStorageAdapter

/** Serves one board of one pack with the pack layout: an item folder per id, one file per slot. */
class LocalPackAdapter(
    private val packId: String,
    override val board: LocalStorageBoard,
) : LocalBoardStorageAdapter {
    override fun scan(): List<LocalStorageRef> = LocalPackIndex.scanBoard(packId, board)

    override fun files(ref: LocalStorageRef): LocalStorageFiles {
        // A ref of another board would resolve to this board's folders and be served as this
        // board's file, so it is refused.
        require(ref.board == board) { "Storage board mismatch: ${ref.board} != $board" }
        // The slot is passed on as the file name inside the item folder.
        return LocalPackLayout.files(packId, board, ref.id, ref.slot)
    }

    companion object {
        /** One adapter for every writable board; the others board is read-only and has none. */
        fun defaultAdapters(packId: String): List<LocalPackAdapter> =
            LocalStorageBoard.entries.filter { it != LocalStorageBoard.OTHERS }.map { LocalPackAdapter(packId, it) }
    }
}
