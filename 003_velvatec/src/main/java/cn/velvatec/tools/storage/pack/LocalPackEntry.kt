package cn.velvatec.tools.storage.pack

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import java.nio.file.Files

/**
 * One official file of a pack: its board, the item folder inside the board, its file name and its
 * path relative to the pack's content root (e.g. "files/resources/a/b.json").
 */
data class LocalPackEntry(
    val packId: String,
    val board: LocalStorageBoard,
    val itemId: String,
    val fileName: String,
    val entryPath: String,
) {
    /** Reads the file through the pack's current view. */
    fun readBytes(): ByteArray = requireNotNull(
        LocalPackAccess.read(packId) { session -> Files.readAllBytes(session.packRoot.resolve(entryPath).normalize()) },
    ) { "Local pack does not exist: $packId" }
}
