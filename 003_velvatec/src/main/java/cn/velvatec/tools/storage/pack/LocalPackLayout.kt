/*
 * Maps a pack id and board to absolute official, draft and operations directories, and builds
 * per-item file sets whose paths are checked to stay under those roots. Official roots sit under
 * the pack root's files directory, while draft and operations roots extend the LocalPackAccess
 * roots with the board's directory name. ensurePackDirectories creates the directories up front.
 * files and reactionTableFiles clean ids and names with safeRelativePath and safeFileName before
 * resolving.
 */
package cn.velvatec.tools.storage.pack

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageFiles
import java.nio.file.Files
import java.nio.file.Path

object LocalPackLayout {
    const val FILES_DIR: String = "files"
    const val DRAFTS_DIR: String = "drafts"
    const val OPERATIONS_DIR: String = "operations"
    const val REACTION_TABLES_DIR: String = "reaction_tables"

    /**
     * The when is exhaustive over the enum, so a new board will not compile until it gets a
     * directory. ANIMATION_GRAPH maps to animation_blueprint, not to its enum name.
     */
    fun boardDirectory(board: LocalStorageBoard): String = when (board) {
        LocalStorageBoard.NPC -> "npc"
        LocalStorageBoard.STATE_TREE -> "state_tree"
        LocalStorageBoard.ANIMATION_GRAPH -> "animation_blueprint"
        LocalStorageBoard.ACTION -> "actions"
        LocalStorageBoard.SKILL -> "skills"
        LocalStorageBoard.NOTIFICATION -> "notifications"
        LocalStorageBoard.TAG -> "tags"
        LocalStorageBoard.ATTRIBUTE -> "attributes"
        LocalStorageBoard.INPUT_MAPPING -> "input_mapping"
        LocalStorageBoard.RESOURCE -> "resources"
        LocalStorageBoard.OTHERS -> "others"
    }

    /**
     * Roots are made absolute and normalized, so the startsWith checks in files compare paths of
     * the same form as the normalized child paths.
     */
    fun officialRoot(packId: String, board: LocalStorageBoard): Path = packRoot(packId).resolve(FILES_DIR).resolve(boardDirectory(board)).toAbsolutePath().normalize()
    fun draftRoot(packId: String, board: LocalStorageBoard): Path = LocalPackAccess.draftsRoot(packId).resolve(boardDirectory(board)).toAbsolutePath().normalize()
    fun operationsRoot(packId: String, board: LocalStorageBoard): Path = LocalPackAccess.operationsRoot(packId).resolve(boardDirectory(board)).toAbsolutePath().normalize()
    /**
     * Returns the official, draft and operations roots in that order; only ANIMATION_GRAPH appends
     * a fourth path, generated-animation-blueprints under the pack's work root.
     */
    fun transactionPaths(packId: String, board: LocalStorageBoard): List<Path> = buildList {
        add(officialRoot(packId, board))
        add(draftRoot(packId, board))
        add(operationsRoot(packId, board))
        if (board == LocalStorageBoard.ANIMATION_GRAPH) {
            add(LocalPackRoots.workRoot(packId).resolve("generated-animation-blueprints"))
        }
    }

    /**
     * Every board gets its official root. For OTHERS, the drafts and operations directories are
     * created only as parents of their reaction_tables subfolders, and the official root also gets
     * particles and sounds. createDirectories does not fail on directories that already exist.
     */
    fun ensurePackDirectories(packId: String = "default") {
        LocalStorageBoard.entries.forEach { board ->
            Files.createDirectories(officialRoot(packId, board))
            if (board == LocalStorageBoard.OTHERS) {
                Files.createDirectories(officialRoot(packId, board).resolve("particles"))
                Files.createDirectories(officialRoot(packId, board).resolve("sounds"))
                Files.createDirectories(officialRoot(packId, board).resolve(REACTION_TABLES_DIR))
                Files.createDirectories(draftRoot(packId, board).resolve(REACTION_TABLES_DIR))
                Files.createDirectories(operationsRoot(packId, board).resolve(REACTION_TABLES_DIR))
            } else {
                Files.createDirectories(draftRoot(packId, board))
                Files.createDirectories(operationsRoot(packId, board))
            }
        }
    }

    fun files(packId: String = "default", board: LocalStorageBoard, itemId: String, fileName: String = "main"): LocalStorageFiles {
        require(board != LocalStorageBoard.OTHERS) { "The others board is read-only." }
        // Only RESOURCE may pass an empty item id, which resolves to the board root itself; on any
        // other board, an empty or all-slash id fails in safeRelativePath. For example, RESOURCE
        // with item id "" and name "main" gives files/resources/main and a key ending in
        // :RESOURCE::main.
        val relativeItem = if (board == LocalStorageBoard.RESOURCE && itemId.isEmpty()) "" else safeRelativePath(itemId)
        val safeFileName = safeFileName(fileName)
        val official = officialRoot(packId, board).resolve(relativeItem).resolve(safeFileName).normalize()
        val draft = draftRoot(packId, board).resolve(relativeItem).resolve(safeFileName).normalize()
        val operation = operationsRoot(packId, board).resolve(relativeItem).resolve("$safeFileName.operation.properties").normalize()
        val journal = operationsRoot(packId, board).resolve("operations.jsonl").normalize()
        require(official.startsWith(officialRoot(packId, board))) { "Official file escapes board root." }
        require(draft.startsWith(draftRoot(packId, board))) { "Draft file escapes board root." }
        require(operation.startsWith(operationsRoot(packId, board))) { "Operation file escapes board root." }
        require(journal.startsWith(operationsRoot(packId, board))) { "Journal file escapes board root." }
        // documentKey joins the safe pack id, board enum name, cleaned item path and file name
        // with colons. For example, SKILL with item a\b and name main ends in :SKILL:a/b:main.
        return LocalStorageFiles(
            official = official,
            draft = draft,
            operation = operation,
            operationsJournal = journal,
            documentKey = "${LocalPackRoots.safePackId(packId)}:${board.name}:$relativeItem:$safeFileName"
        )
    }

    /**
     * Works like files, but rooted at the reaction_tables subfolder of the OTHERS board, so the
     * read-only check in files does not apply here. The default file name is table.json, and the
     * key uses REACTION_TABLE in place of a board name.
     */
    fun reactionTableFiles(packId: String = "default", tableId: String, fileName: String = "table.json"): LocalStorageFiles {
        val relativeItem = safeRelativePath(tableId)
        val safeFileName = safeFileName(fileName)
        val officialBase = officialRoot(packId, LocalStorageBoard.OTHERS).resolve(REACTION_TABLES_DIR)
        val draftBase = draftRoot(packId, LocalStorageBoard.OTHERS).resolve(REACTION_TABLES_DIR)
        val operationsBase = operationsRoot(packId, LocalStorageBoard.OTHERS).resolve(REACTION_TABLES_DIR)
        val official = officialBase.resolve(relativeItem).resolve(safeFileName).normalize()
        val draft = draftBase.resolve(relativeItem).resolve(safeFileName).normalize()
        val operation = operationsBase.resolve(relativeItem).resolve("$safeFileName.operation.properties").normalize()
        val journal = operationsBase.resolve("operations.jsonl").normalize()
        require(official.startsWith(officialBase)) { "Reaction table file escapes its official root." }
        require(draft.startsWith(draftBase)) { "Reaction table file escapes its draft root." }
        require(operation.startsWith(operationsBase)) { "Reaction table operation escapes its root." }
        return LocalStorageFiles(
            official = official,
            draft = draft,
            operation = operation,
            operationsJournal = journal,
            documentKey = "${LocalPackRoots.safePackId(packId)}:REACTION_TABLE:$relativeItem:$safeFileName",
        )
    }

    internal fun safeRelativePath(raw: String): String {
        // Backslashes become slashes and blank segments are dropped. For example, /a\ b / becomes
        // /a/ b /, then a/ b , and finally a/b.
        val segments = raw.replace('\\', '/').trim('/').split('/').map { it.trim() }.filter { it.isNotBlank() }
        require(segments.isNotEmpty()) { "Local pack item id is blank." }
        // . and .. are rejected only as whole trimmed segments, so a name such as ..x passes.
        require(segments.none { it == "." || it == ".." }) { "Local pack item id escapes root." }
        return segments.joinToString("/")
    }

    internal fun safeFileName(raw: String): String {
        // Only the last segment is kept, so a/b/c.json becomes c.json. Blank input falls back to
        // main instead of failing.
        val clean = raw.replace('\\', '/').trim('/').split('/').lastOrNull()?.trim()?.takeIf { it.isNotBlank() } ?: "main"
        require(clean != "." && clean != "..") { "Local pack file name escapes root." }
        return clean
    }

    private fun packRoot(packId: String): Path = LocalPackRoots.packRoot(packId)
}
