package cn.velvatec.tools.storage.pack

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import java.nio.file.Files
import java.nio.file.Path

/** Lists packs on disk and the files each holds, official and draft, without changing anything. */
object LocalPackIndex {
    fun listPackIds(): List<String> = LocalPackAccess.listCandidateIds()

    /**
     * Packs without a readable pack.json with an id are left out.
     */
    fun listPacks(): List<LocalPackInfo> = listPackIds().mapNotNull(::readPack)

    /** The pack's pack.json, or null when the pack does not exist or has none. */
    fun readPack(packId: String): LocalPackInfo? =
        LocalPackAccess.read(LocalPackRoots.safePackId(packId)) { session -> LocalPackInfoCodec.read(session) }

    fun scanPack(packId: String): LocalPackScanResult {
        val safeId = LocalPackRoots.safePackId(packId)
        // Every board is scanned, OTHERS included.
        return LocalPackScanResult(safeId, LocalStorageBoard.entries.associateWith { scanBoardEntries(safeId, it) })
    }

    /** Official files of one board, sorted by path; empty when the pack does not exist. */
    fun scanBoardEntries(packId: String, board: LocalStorageBoard): List<LocalPackEntry> {
        val safeId = LocalPackRoots.safePackId(packId)
        return LocalPackAccess.read(safeId) { session ->
            val boardRoot = session.packRoot.resolve(LocalPackLayout.FILES_DIR).resolve(LocalPackLayout.boardDirectory(board))
            // A missing board folder gives an empty list.
            regularFiles(boardRoot).map { file ->
                LocalPackEntry(
                    packId = safeId,
                    board = board,
                    itemId = itemIdOf(boardRoot, file),
                    fileName = file.fileName.toString(),
                    entryPath = session.packRoot.relativize(file).toString().replace('\\', '/'),
                )
            }
        }.orEmpty()
    }

    fun scanBoard(packId: String, board: LocalStorageBoard): List<LocalStorageRef> =
        scanBoardEntries(packId, board).map { LocalStorageRef(board, it.itemId, it.fileName) }

    /** Draft files of one board; operation records are not drafts and are left out. */
    fun scanDraftBoard(packId: String, board: LocalStorageBoard): List<LocalStorageRef> {
        val safeId = LocalPackRoots.safePackId(packId)
        return LocalPackAccess.read(safeId) { session ->
            val boardRoot = session.draftsRoot.resolve(LocalPackLayout.boardDirectory(board))
            regularFiles(boardRoot).map { file -> LocalStorageRef(board, itemIdOf(boardRoot, file), file.fileName.toString()) }
        }.orEmpty()
    }

    /**
     * The item id is the parent folder relative to the board, so a file lying directly in the
     * board folder gets the id "".
     */
    private fun itemIdOf(boardRoot: Path, file: Path): String =
        boardRoot.relativize(file.parent).toString().replace('\\', '/')

    private fun regularFiles(root: Path): List<Path> {
        if (!Files.isDirectory(root)) return emptyList()
        return Files.walk(root).use { paths ->
            paths.filter { Files.isRegularFile(it) && !it.fileName.toString().endsWith(".tmp") }.toList()
        }.sortedBy { root.relativize(it).toString().replace('\\', '/') }
    }
}
