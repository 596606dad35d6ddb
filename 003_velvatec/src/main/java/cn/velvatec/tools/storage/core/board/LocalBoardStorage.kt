/*
 * Routes board-level storage requests to the adapter registered for each board, then runs the file
 * operation on the shared LocalFileStore. Each mutating call first runs check, which combines the
 * adapter's precheck with a file-store check, and throws if either fails; only then does it touch
 * files. The adapter turns a ref into the LocalStorageFiles that the store works on, and its
 * rollbackMultiFileChanges flag picks the transactional or plain store variant. Outcomes come back
 * as LocalStorageResult, with one LocalStorageChange per affected file id and kind. Commits to
 * official files go through the backend, which also runs the refresh notification afterwards.
 */
package cn.velvatec.tools.storage.core.board

import cn.velvatec.tools.storage.core.action.LocalFileStore
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageFileKind
import cn.velvatec.tools.storage.core.base.LocalStorageFiles
import cn.velvatec.tools.storage.core.base.LocalStoragePrecheckResult
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tools.storage.core.sync.LocalStorageAction
import cn.velvatec.tools.storage.core.sync.LocalStorageChange
import cn.velvatec.tools.storage.core.sync.LocalStorageResult

class LocalBoardStorage(
    private val fileStore: LocalFileStore,
    adapters: Iterable<LocalBoardStorageAdapter>,
    private val backend: LocalBoardStorageBackend = LocalBoardStorageBackend.DIRECT
) {
    /**
     * associateBy keeps the last adapter seen for a board, so if two adapters report the same
     * board, the later one in the iterable silently replaces the earlier one.
     */
    private val adaptersByBoard = adapters.associateBy { it.board }

    /**
     * Each call asks the board's adapter to scan again; nothing is cached here, and an
     * unregistered board throws from adapter.
     */
    fun scan(board: LocalStorageBoard): LocalBoardStorageScanResult {
        return LocalBoardStorageScanResult(
            board = board,
            entries = adapter(board).scan()
        )
    }

    /**
     * A precheck is the adapter's verdict followed by the file store's. destination matters only
     * for COPY, RENAME and MOVE, and replaceExistingOfficial only for MOVE. Every other action
     * just checks that the ref's own files are writable.
     */
    fun check(
        ref: LocalStorageRef,
        action: LocalStorageAction,
        destination: LocalStorageRef? = null,
        replaceExistingOfficial: Boolean = false
    ): LocalStoragePrecheckResult {
        val boardCheck = adapter(ref.board).precheck(action, ref, destination)
        // Returning early means a board-level refusal never reaches the file store, so its
        // messages appear alone, without file-level messages.
        if (!boardCheck.ok) {
            return boardCheck
        }
        val fileCheck = when (action) {
            LocalStorageAction.COPY -> {
                // requireNotNull throws IllegalArgumentException instead of returning a failed
                // precheck, so a missing destination is treated as a caller bug, not as a refusal.
                requireNotNull(destination) { "Copy requires a destination." }
                requireSameBoard(ref, destination)
                fileStore.checkCopy(files(ref), files(destination))
            }
            LocalStorageAction.RENAME -> {
                requireNotNull(destination) { "Rename requires a destination." }
                requireSameBoard(ref, destination)
                fileStore.checkRename(files(ref), files(destination))
            }
            LocalStorageAction.MOVE -> {
                requireNotNull(destination) { "Move requires a destination." }
                requireSameBoard(ref, destination)
                fileStore.checkMove(files(ref), files(destination), replaceExistingOfficial)
            }
            else -> fileStore.checkWritable(files(ref))
        }
        // The merged result is ok only if both checks passed, and it lists the board messages
        // first, then the file messages.
        return boardCheck.merge(fileCheck)
    }

    fun status(ref: LocalStorageRef): LocalStorageResult {
        return LocalStorageResult(
            ref = ref,
            action = LocalStorageAction.STATUS,
            ok = true,
            status = fileStore.status(files(ref))
        )
    }

    /**
     * Passes through whatever the file store reports for the resolved files; the meaning of the
     * two strings is defined by LocalFileStore.
     */
    fun pendingOperation(ref: LocalStorageRef): Pair<String, String?>? {
        return fileStore.pendingOperation(files(ref))
    }

    fun readOfficial(ref: LocalStorageRef): String? {
        return fileStore.readOfficial(files(ref))
    }

    fun readDraft(ref: LocalStorageRef): String? {
        return fileStore.readDraft(files(ref))
    }

    /**
     * Entries whose bytes are null are dropped, so a name that the store listed but could not
     * supply is simply absent from the returned map.
     */
    fun readOfficialBytes(ref: LocalStorageRef): Map<String, ByteArray> {
        return fileStore.readOfficialFileBytes(files(ref)).mapNotNull { (name, bytes) -> bytes?.let { name to it } }.toMap()
    }

    fun readDraftBytes(ref: LocalStorageRef): Map<String, ByteArray> {
        return fileStore.readDraftFileBytes(files(ref)).mapNotNull { (name, bytes) -> bytes?.let { name to it } }.toMap()
    }

    fun hasPendingDelete(ref: LocalStorageRef): Boolean {
        return fileStore.hasPendingDelete(files(ref))
    }

    fun writeDraft(ref: LocalStorageRef, content: String): LocalStorageResult {
        // A failed precheck throws IllegalArgumentException from requireOk before any file is
        // written.
        check(ref, LocalStorageAction.WRITE_DRAFT).requireOk()
        fileStore.writeDraft(files(ref), content)
        return changed(ref, LocalStorageAction.WRITE_DRAFT, LocalStorageFileKind.DRAFT)
    }

    fun writeDraftFiles(ref: LocalStorageRef, contents: Map<String, String>): LocalStorageResult {
        check(ref, LocalStorageAction.WRITE_DRAFT).requireOk()
        // With rollbackMultiFileChanges set, the store's transactional variant is used for the
        // whole map; otherwise the plain variant is called. The returned set of file ids feeds the
        // result either way.
        val changed = if (adapter(ref.board).rollbackMultiFileChanges) {
            fileStore.writeDraftFilesTransactional(files(ref), contents)
        } else {
            fileStore.writeDraftFiles(files(ref), contents)
        }
        // No message is passed here, so an empty set gives ok = false with an empty message,
        // unlike the generated and temporary writers.
        return changed(ref, LocalStorageAction.WRITE_DRAFT, LocalStorageFileKind.DRAFT, changed)
    }

    fun createDraft(ref: LocalStorageRef, content: String): LocalStorageResult {
        check(ref, LocalStorageAction.WRITE_DRAFT).requireOk()
        fileStore.createDraft(files(ref), content)
        return changed(ref, LocalStorageAction.WRITE_DRAFT, LocalStorageFileKind.DRAFT)
    }

    fun writeDraftBytes(ref: LocalStorageRef, contents: Map<String, ByteArray>): LocalStorageResult {
        check(ref, LocalStorageAction.WRITE_DRAFT).requireOk()
        val changed = if (adapter(ref.board).rollbackMultiFileChanges) {
            fileStore.writeDraftFileBytesTransactional(files(ref), contents)
        } else {
            fileStore.writeDraftFileBytes(files(ref), contents)
        }
        return changed(ref, LocalStorageAction.WRITE_DRAFT, LocalStorageFileKind.DRAFT, changed)
    }

    fun writeGenerated(ref: LocalStorageRef, content: String): LocalStorageResult {
        check(ref, LocalStorageAction.WRITE_GENERATED).requireOk()
        // A false return means the refs files have no generated target, so the result is not ok
        // and carries no change entry.
        val written = fileStore.writeGenerated(files(ref), content)
        return changed(
            ref = ref,
            action = LocalStorageAction.WRITE_GENERATED,
            kind = LocalStorageFileKind.GENERATED,
            ok = written,
            message = if (written) "" else "Generated file is not configured."
        )
    }

    fun writeGeneratedFiles(ref: LocalStorageRef, contents: Map<String, String>): LocalStorageResult {
        check(ref, LocalStorageAction.WRITE_GENERATED).requireOk()
        // The result is ok only when at least one file id comes back; an empty set yields the "not
        // configured" message.
        val written = fileStore.writeGeneratedFiles(files(ref), contents)
        return changed(
            ref = ref,
            action = LocalStorageAction.WRITE_GENERATED,
            kind = LocalStorageFileKind.GENERATED,
            fileIds = written,
            message = if (written.isNotEmpty()) "" else "Generated file is not configured."
        )
    }

    fun writeGeneratedBytes(ref: LocalStorageRef, contents: Map<String, ByteArray>): LocalStorageResult {
        check(ref, LocalStorageAction.WRITE_GENERATED).requireOk()
        val written = fileStore.writeGeneratedFileBytes(files(ref), contents)
        return changed(
            ref = ref,
            action = LocalStorageAction.WRITE_GENERATED,
            kind = LocalStorageFileKind.GENERATED,
            fileIds = written,
            message = if (written.isNotEmpty()) "" else "Generated file is not configured."
        )
    }

    fun writeTemporary(ref: LocalStorageRef, content: String): LocalStorageResult {
        check(ref, LocalStorageAction.WRITE_TEMPORARY).requireOk()
        // Mirrors writeGenerated, but for the temporary file kind: false gives ok = false and no
        // changes.
        val written = fileStore.writeTemporary(files(ref), content)
        return changed(
            ref = ref,
            action = LocalStorageAction.WRITE_TEMPORARY,
            kind = LocalStorageFileKind.TEMPORARY,
            ok = written,
            message = if (written) "" else "Temporary file is not configured."
        )
    }

    fun writeTemporaryFiles(ref: LocalStorageRef, contents: Map<String, String>): LocalStorageResult {
        check(ref, LocalStorageAction.WRITE_TEMPORARY).requireOk()
        val written = fileStore.writeTemporaryFiles(files(ref), contents)
        return changed(
            ref = ref,
            action = LocalStorageAction.WRITE_TEMPORARY,
            kind = LocalStorageFileKind.TEMPORARY,
            fileIds = written,
            message = if (written.isNotEmpty()) "" else "Temporary file is not configured."
        )
    }

    fun writeTemporaryBytes(ref: LocalStorageRef, contents: Map<String, ByteArray>): LocalStorageResult {
        check(ref, LocalStorageAction.WRITE_TEMPORARY).requireOk()
        val written = fileStore.writeTemporaryFileBytes(files(ref), contents)
        return changed(
            ref = ref,
            action = LocalStorageAction.WRITE_TEMPORARY,
            kind = LocalStorageFileKind.TEMPORARY,
            fileIds = written,
            message = if (written.isNotEmpty()) "" else "Temporary file is not configured."
        )
    }

    fun commitDraft(ref: LocalStorageRef, preserveMoveSource: Boolean = false): LocalStorageResult {
        // The backend receives the affected official paths and the mutation to run against them.
        val result = backend.mutateOfficial({ fileStore.commitPaths(files(ref)) }) {
            // The precheck runs inside the mutation lambda, so it happens within whatever the
            // backend does around mutateOfficial rather than before it.
            check(ref, LocalStorageAction.COMMIT_DRAFT).requireOk()
            val files = files(ref)
            // Read before committing, so the result reflects whether an operation draft existed
            // when the commit started.
            val hadOperationDraft = fileStore.hasOperationDraft(files)
            val committed = if (adapter(ref.board).rollbackMultiFileChanges) {
                fileStore.commitDraftFilesTransactional(files, preserveMoveSource)
            } else {
                fileStore.commitDraftFiles(files, preserveMoveSource)
            }
            LocalStorageResult(
                ref = ref,
                action = LocalStorageAction.COMMIT_DRAFT,
                ok = committed.isNotEmpty(),
                changes = if (committed.isEmpty()) {
                    emptyList()
                } else {
                    // Each committed file id yields one OFFICIAL and one DRAFT change. A single
                    // OPERATION_DRAFT change without a file id is added if one existed: for
                    // example, committed {"a","b"} with an operation draft gives 2 + 2 + 1 = 5
                    // changes.
                    committed.changes(ref, LocalStorageFileKind.OFFICIAL) +
                        committed.changes(ref, LocalStorageFileKind.DRAFT) +
                        if (hadOperationDraft) {
                            listOf(LocalStorageChange(ref, LocalStorageFileKind.OPERATION_DRAFT))
                        } else {
                            emptyList()
                        }
                },
                message = if (committed.isNotEmpty()) "" else "Draft file does not exist."
            )
        }
        // The notification is handed to the backend together with the result, including a result
        // whose ok is false.
        backend.afterOfficialCommit {
            LocalStorageRefreshCenter.notifyAfterOfficialChange(
                result = result,
                source = "local_board_commit"
            )
        }
        return result
    }

    fun discardDraft(ref: LocalStorageRef): LocalStorageResult {
        check(ref, LocalStorageAction.DISCARD_DRAFT).requireOk()
        // An empty set means nothing was discarded; the changed overload then reports ok = false
        // with the "does not exist" message.
        val discarded = fileStore.discardDraftFiles(files(ref))
        return changed(
            ref = ref,
            action = LocalStorageAction.DISCARD_DRAFT,
            kind = LocalStorageFileKind.DRAFT,
            fileIds = discarded,
            message = if (discarded.isNotEmpty()) "" else "Draft file does not exist."
        )
    }

    fun delete(ref: LocalStorageRef): LocalStorageResult {
        check(ref, LocalStorageAction.DELETE).requireOk()
        // Delete is staged rather than applied; the store returns the ids it marked.
        val removed = fileStore.stageDelete(files(ref))
        return LocalStorageResult(
            ref = ref,
            action = LocalStorageAction.DELETE,
            ok = removed.isNotEmpty(),
            changes = listOf(LocalStorageChange(ref, LocalStorageFileKind.OPERATION_DRAFT)),
            message = if (removed.isNotEmpty()) "" else "No file was marked for delete."
        )
    }

    fun copy(source: LocalStorageRef, destination: LocalStorageRef): LocalStorageResult {
        // Checked before check() as well, so a cross-board copy fails on the board rule even if
        // the adapter's precheck would reject it first.
        requireSameBoard(source, destination)
        check(source, LocalStorageAction.COPY, destination).requireOk()
        val sourceFiles = files(source)
        val destinationFiles = files(destination)
        val copied = if (adapter(source.board).rollbackMultiFileChanges) {
            fileStore.stageCopyTransactional(sourceFiles, destinationFiles)
        } else {
            fileStore.stageCopy(sourceFiles, destinationFiles)
        }
        // The result is keyed to the destination ref, and only DRAFT changes are listed; unlike
        // rename and move, no OPERATION_DRAFT entry is added.
        return LocalStorageResult(
            ref = destination,
            action = LocalStorageAction.COPY,
            ok = copied.isNotEmpty(),
            changes = copied.changes(destination, LocalStorageFileKind.DRAFT),
            message = if (copied.isNotEmpty()) "" else "No file was copied to draft."
        )
    }

    fun rename(source: LocalStorageRef, destination: LocalStorageRef): LocalStorageResult {
        requireSameBoard(source, destination)
        check(source, LocalStorageAction.RENAME, destination).requireOk()
        val sourceFiles = files(source)
        val destinationFiles = files(destination)
        val renamed = if (adapter(source.board).rollbackMultiFileChanges) {
            fileStore.stageRenameTransactional(sourceFiles, destinationFiles)
        } else {
            fileStore.stageRename(sourceFiles, destinationFiles)
        }
        return LocalStorageResult(
            ref = destination,
            action = LocalStorageAction.RENAME,
            ok = renamed.isNotEmpty(),
            changes = renamed.changes(destination, LocalStorageFileKind.DRAFT) +
                LocalStorageChange(destination, LocalStorageFileKind.OPERATION_DRAFT),
            message = if (renamed.isNotEmpty()) "" else "No file was renamed to draft."
        )
    }

    fun move(
        source: LocalStorageRef,
        destination: LocalStorageRef,
        replaceExistingOfficial: Boolean = false
    ): LocalStorageResult {
        requireSameBoard(source, destination)
        // The same replaceExistingOfficial flag goes to both the precheck and the staging call, so
        // they judge the same case.
        check(source, LocalStorageAction.MOVE, destination, replaceExistingOfficial).requireOk()
        val moved = if (adapter(source.board).rollbackMultiFileChanges) {
            fileStore.stageMoveTransactional(
                files(source),
                files(destination),
                replaceExistingOfficial
            )
        } else {
            fileStore.stageMove(
                files(source),
                files(destination),
                replaceExistingOfficial
            )
        }
        return LocalStorageResult(
            ref = destination,
            action = LocalStorageAction.MOVE,
            ok = moved.isNotEmpty(),
            changes = moved.changes(destination, LocalStorageFileKind.DRAFT) +
                LocalStorageChange(destination, LocalStorageFileKind.OPERATION_DRAFT),
            message = if (moved.isNotEmpty()) "" else "No file was moved to draft."
        )
    }

    /**
     * Builds the result for single-file writes: on success, one change with no file id; on
     * failure, an empty change list, so callers cannot mistake a failed write for a change.
     */
    private fun changed(
        ref: LocalStorageRef,
        action: LocalStorageAction,
        kind: LocalStorageFileKind,
        ok: Boolean = true,
        message: String = ""
    ): LocalStorageResult {
        return LocalStorageResult(
            ref = ref,
            action = action,
            ok = ok,
            changes = if (ok) listOf(LocalStorageChange(ref, kind)) else emptyList(),
            message = message
        )
    }

    /**
     * Builds the result for multi-file operations: ok depends only on whether fileIds is
     * non-empty, and message is used only in the empty case, so a non-empty set always has an
     * empty message.
     */
    private fun changed(
        ref: LocalStorageRef,
        action: LocalStorageAction,
        kind: LocalStorageFileKind,
        fileIds: Set<String>,
        message: String = ""
    ): LocalStorageResult {
        return LocalStorageResult(
            ref = ref,
            action = action,
            ok = fileIds.isNotEmpty(),
            changes = fileIds.changes(ref, kind),
            message = if (fileIds.isNotEmpty()) "" else message
        )
    }

    /**
     * Yields one change per file id, in the set's iteration order, all sharing the same ref and
     * kind.
     */
    private fun Set<String>.changes(
        ref: LocalStorageRef,
        kind: LocalStorageFileKind
    ): List<LocalStorageChange> {
        return map { fileId ->
            LocalStorageChange(
                ref = ref,
                kind = kind,
                fileId = fileId
            )
        }
    }

    /**
     * Resolved again on every call through the adapter, so the same ref can be mapped more than
     * once within one operation.
     */
    private fun files(ref: LocalStorageRef): LocalStorageFiles {
        return adapter(ref.board).files(ref)
    }

    private fun adapter(board: LocalStorageBoard): LocalBoardStorageAdapter {
        // checkNotNull throws IllegalStateException for a board with no registered adapter, while
        // precheck failures throw IllegalArgumentException.
        return checkNotNull(adaptersByBoard[board]) {
            "Storage board is not registered: $board"
        }
    }

    private fun requireSameBoard(source: LocalStorageRef, destination: LocalStorageRef) {
        require(source.board == destination.board) {
            "Action must stay inside the same board."
        }
    }

    private fun LocalStoragePrecheckResult.requireOk() {
        require(ok) {
            // Joins all messages with "; ", for example ["locked", "missing"] becomes "locked;
            // missing". An empty or blank list falls back to the generic text.
            messages.joinToString("; ").ifBlank { "Storage precheck failed." }
        }
    }

    private fun LocalStoragePrecheckResult.merge(other: LocalStoragePrecheckResult): LocalStoragePrecheckResult {
        return LocalStoragePrecheckResult(
            ok = ok && other.ok,
            messages = messages + other.messages
        )
    }
}
