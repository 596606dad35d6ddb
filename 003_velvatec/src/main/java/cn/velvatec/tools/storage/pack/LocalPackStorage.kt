/*
 * Gives one pack a storage front over a board storage built from the pack's root, default adapters
 * and archive backend, all keyed by a sanitized pack id. Reads, status and prechecks pass straight
 * through. Mutations first demand a loaded pack and then find the metadata sidecar of the target.
 * For delete, copy, rename and move, the sidecar is prechecked before anything changes and is
 * acted on only after the primary action succeeds. The two results are then merged into one.
 * Pending operation sources are also decoded from their stored "pack:board:id:slot" form into bare
 * ids.
 */
package cn.velvatec.tools.storage.pack

import cn.velvatec.animation.asset.AnimationAssetNaming
import cn.velvatec.tools.storage.core.action.LocalFileStore
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStoragePrecheckResult
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.board.LocalBoardStorage
import cn.velvatec.tools.storage.core.sync.LocalStorageAction
import cn.velvatec.tools.storage.core.sync.LocalStorageResult
import java.nio.file.Files

public class LocalPackStorage(public val packId: String = "default") {
    /**
     * Every lookup uses this sanitized id. The public packId keeps the caller's raw value.
     */
    private val safePackId = LocalPackRoots.safePackId(packId)
    private val boardStorage = LocalBoardStorage(
        LocalFileStore(LocalPackRoots.root()),
        LocalPackAdapter.defaultAdapters(safePackId),
        LocalPackArchiveBackend(safePackId)
    )

    /**
     * Ensures the pack exists on disk. If stored info decodes, its physicalPath and backendId are
     * replaced with values from the current roots; otherwise a minimal info pointing at the
     * ensured path is returned.
     */
    public fun ensurePack(): LocalPackInfo {
        val path = LocalPackRoots.ensurePack(safePackId)
        return LocalPackInfoCodec.read(path)?.copy(
            physicalPath = LocalPackRoots.physicalPackPath(safePackId),
            backendId = LocalPackRoots.container(safePackId)
        ) ?: LocalPackInfo(safePackId, sourceRoot = path)
    }

    public fun scanPack(): LocalPackScanResult = LocalPackIndex.scanPack(safePackId)

    public fun scan(board: LocalStorageBoard): List<LocalStorageRef> = boardStorage.scan(board).entries

    /**
     * Runs under the pack's read access; the board storage's raw pair is decoded so its second
     * value becomes a bare id.
     */
    public fun pendingOperation(ref: LocalStorageRef): Pair<String, String?>? = LocalPackAccess.read(safePackId) {
        decodePendingOperation(ref, boardStorage.pendingOperation(ref))
    }

    /**
     * Finds every "<slot>.operation.properties" file below the board's operations root. The id is
     * the file's parent directory relative to that root, with backslashes turned into slashes. For
     * example, "a/b/idle.operation.properties" with slot "idle" gives id "a/b".
     */
    public fun pendingOperations(board: LocalStorageBoard, slot: String): Map<String, Pair<String, String?>> {
        return LocalPackAccess.read(safePackId) {
            val boardRoot = LocalPackLayout.operationsRoot(safePackId, board)
            // Files.walk throws on a missing start path, so an absent directory returns early with
            // an empty map.
            if (!Files.isDirectory(boardRoot)) return@read emptyMap()
            Files.walk(boardRoot).use { stream ->
                stream.filter { path ->
                    Files.isRegularFile(path) &&
                        path.fileName.toString() == "$slot.operation.properties"
                }.toList().associate { path ->
                    val id = boardRoot.relativize(path.parent).toString().replace('\\', '/')
                    val ref = LocalStorageRef(board, id, slot)
                    // A file that exists but that the board storage reports no operation for makes
                    // requireNotNull throw.
                    id to requireNotNull(decodePendingOperation(ref, boardStorage.pendingOperation(ref)))
                }
            }
        }.orEmpty()
    }

    /**
     * Union of indexed draft ids for the slot and ids with pending operations; an id found by both
     * appears once.
     */
    public fun pendingDraftIds(board: LocalStorageBoard, slot: String): Set<String> =
        LocalPackIndex.scanDraftBoard(safePackId, board)
            .filter { it.slot == slot }
            .map { it.id }
            .toSet() + pendingOperations(board, slot).keys

    /**
     * A null operation stays null, and a null source keeps the first value with a null second.
     * With safePackId "default", board RESOURCE and slot "idle", the source
     * "default:RESOURCE:hero/run:idle" decodes to "hero/run". A source with a wrong prefix or
     * suffix, or one that leaves a blank id, throws IllegalArgumentException.
     */
    private fun decodePendingOperation(
        ref: LocalStorageRef,
        operation: Pair<String, String?>?
    ): Pair<String, String?>? {
        operation ?: return null
        val prefix = "$safePackId:${ref.board.name}:"
        val suffix = ":${ref.slot}"
        return operation.first to operation.second?.let { source ->
            require(source.startsWith(prefix) && source.endsWith(suffix)) {
                "Operation source belongs to a different pack or asset type."
            }
            source.removePrefix(prefix).removeSuffix(suffix).also { require(it.isNotBlank()) }
        }
    }

    public fun status(ref: LocalStorageRef): LocalStorageResult = boardStorage.status(ref)

    public fun check(
        ref: LocalStorageRef,
        action: LocalStorageAction,
        destination: LocalStorageRef? = null
    ): LocalStoragePrecheckResult = boardStorage.check(ref, action, destination)

    public fun readOfficial(ref: LocalStorageRef): String? = boardStorage.readOfficial(ref)

    public fun readDraft(ref: LocalStorageRef): String? = boardStorage.readDraft(ref)

    public fun readOfficialBytes(ref: LocalStorageRef): Map<String, ByteArray> =
        boardStorage.readOfficialBytes(ref)

    public fun readDraftBytes(ref: LocalStorageRef): Map<String, ByteArray> =
        boardStorage.readDraftBytes(ref)

    public fun hasPendingDelete(ref: LocalStorageRef): Boolean = boardStorage.hasPendingDelete(ref)

    /**
     * Draft writes fail with IllegalStateException unless the pack is loaded; no sidecar is
     * involved here.
     */
    public fun writeDraft(ref: LocalStorageRef, content: String): LocalStorageResult {
        requireLoaded()
        return boardStorage.writeDraft(ref, content)
    }

    public fun createDraft(ref: LocalStorageRef, content: String): LocalStorageResult {
        requireLoaded()
        return boardStorage.createDraft(ref, content)
    }

    public fun writeDraftFiles(ref: LocalStorageRef, contents: Map<String, String>): LocalStorageResult {
        requireLoaded()
        return boardStorage.writeDraftFiles(ref, contents)
    }

    public fun writeDraftBytes(ref: LocalStorageRef, contents: Map<String, ByteArray>): LocalStorageResult {
        requireLoaded()
        return boardStorage.writeDraftBytes(ref, contents)
    }

    public fun commitDraft(
        ref: LocalStorageRef,
        preserveMoveSource: Boolean = false
    ): LocalStorageResult {
        requireLoaded()
        // When only the sidecar holds a draft, it is committed alone and its result is reported
        // under the caller's ref. Unlike move or delete, the sidecar commit here runs whether or
        // not the primary commit succeeds.
        val sidecar = metadataSidecar(ref)?.takeIf(::hasDraft)
        if (!hasDraft(ref) && sidecar != null) {
            return boardStorage.commitDraft(sidecar, preserveMoveSource).copy(ref = ref)
        }
        val primary = boardStorage.commitDraft(ref, preserveMoveSource)
        return mergeResults(primary, sidecar?.let { boardStorage.commitDraft(it, preserveMoveSource) })
    }

    public fun discardDraft(ref: LocalStorageRef): LocalStorageResult {
        requireLoaded()
        // Same sidecar-only shortcut as commitDraft; otherwise both drafts are discarded and their
        // results merged.
        val sidecar = metadataSidecar(ref)?.takeIf(::hasDraft)
        if (!hasDraft(ref) && sidecar != null) {
            return boardStorage.discardDraft(sidecar).copy(ref = ref)
        }
        return mergeResults(
            boardStorage.discardDraft(ref),
            sidecar?.let(boardStorage::discardDraft)
        )
    }

    public fun delete(ref: LocalStorageRef): LocalStorageResult {
        requireLoaded()
        val sidecar = metadataSidecar(ref)?.takeIf(::exists)
        // The sidecar precheck runs before the primary delete, so a failing check throws while
        // nothing has been changed yet.
        sidecar?.let { requireReady(it, LocalStorageAction.DELETE) }
        val primary = boardStorage.delete(ref)
        return mergeResults(primary, sidecar?.takeIf { primary.ok }?.let(boardStorage::delete))
    }

    public fun copy(source: LocalStorageRef, destination: LocalStorageRef): LocalStorageResult {
        requireLoaded()
        // The pair is (destination sidecar, source sidecar). If the source has an existing sidecar
        // but the destination is not a resource animation slot, requireNotNull throws.
        val pair = metadataSidecar(source)?.takeIf(::exists)?.let { sourceSidecar ->
            requireNotNull(metadataSidecar(destination)) to sourceSidecar
        }
        pair?.let { (_, sourceSidecar) ->
            requireReady(sourceSidecar, LocalStorageAction.COPY, pair.first)
        }
        val primary = boardStorage.copy(source, destination)
        // The sidecar is copied only after the primary copy reports ok.
        val secondary = pair?.takeIf { primary.ok }?.let { (destSidecar, sourceSidecar) ->
            boardStorage.copy(sourceSidecar, destSidecar)
        }
        return mergeResults(primary, secondary)
    }

    public fun rename(source: LocalStorageRef, destination: LocalStorageRef): LocalStorageResult {
        requireLoaded()
        // Uses the same sidecar pairing and order as copy: precheck, primary rename, then the
        // sidecar rename only on success.
        val pair = metadataSidecar(source)?.takeIf(::exists)?.let { sourceSidecar ->
            requireNotNull(metadataSidecar(destination)) to sourceSidecar
        }
        pair?.let { (_, sourceSidecar) ->
            requireReady(sourceSidecar, LocalStorageAction.RENAME, pair.first)
        }
        val primary = boardStorage.rename(source, destination)
        val secondary = pair?.takeIf { primary.ok }?.let { (destSidecar, sourceSidecar) ->
            boardStorage.rename(sourceSidecar, destSidecar)
        }
        return mergeResults(primary, secondary)
    }

    /**
     * Runs the action inside LocalPackAccess.mutateExisting for this pack and returns its value.
     */
    public fun <T> withOfficialTransaction(action: () -> T): T = LocalPackAccess.mutateExisting(safePackId) {
        action()
    }

    /**
     * Same as the official transaction except that false is passed as mutateExisting's second
     * argument.
     */
    public fun <T> withDraftTransaction(action: () -> T): T = LocalPackAccess.mutateExisting(safePackId, false) {
        action()
    }

    // Animation files in the resource board carry a ".meta" sidecar that follows them through each operation.
    private fun metadataSidecar(ref: LocalStorageRef): LocalStorageRef? =
        ref.takeIf { it.board == LocalStorageBoard.RESOURCE && AnimationAssetNaming.isAnimationFile(it.slot) }
            ?.copy(slot = "${ref.slot}.meta")

    /**
     * A missing status counts as not existing; otherwise either an official or a draft copy is
     * enough.
     */
    private fun exists(ref: LocalStorageRef): Boolean =
        boardStorage.status(ref).status?.let { it.officialExists || it.draftExists } == true

    /**
     * Counts a pending operation draft as a draft as well as ordinary draft content.
     */
    private fun hasDraft(ref: LocalStorageRef): Boolean =
        boardStorage.status(ref).status?.let { it.draftExists || it.operationDraftExists } == true

    private fun requireReady(
        ref: LocalStorageRef,
        action: LocalStorageAction,
        destination: LocalStorageRef? = null,
        replaceExistingOfficial: Boolean = false
    ) {
        // Failure throws IllegalArgumentException with the check messages joined by "; ", or a
        // fixed text when they are blank.
        val result = boardStorage.check(ref, action, destination, replaceExistingOfficial)
        require(result.ok) { result.messages.joinToString("; ").ifBlank { "Storage precheck failed." } }
    }

    public fun move(
        source: LocalStorageRef,
        destination: LocalStorageRef,
        replaceExistingOfficial: Boolean = false
    ): LocalStorageResult {
        requireLoaded()
        val pair = metadataSidecar(source)?.takeIf(::exists)?.let { sourceSidecar ->
            requireNotNull(metadataSidecar(destination)) to sourceSidecar
        }
        pair?.let { (_, sourceSidecar) ->
            requireReady(sourceSidecar, LocalStorageAction.MOVE, pair.first, replaceExistingOfficial)
        }
        val primary = boardStorage.move(source, destination, replaceExistingOfficial)
        val secondary = pair?.takeIf { primary.ok }?.let { (destSidecar, sourceSidecar) ->
            boardStorage.move(sourceSidecar, destSidecar, replaceExistingOfficial)
        }
        return mergeResults(primary, secondary)
    }

    private fun requireLoaded() {
        // Throws IllegalStateException naming the sanitized id when the pack is absent or not
        // loaded.
        check(LocalPackAccess.isLoaded(safePackId)) { "Local pack does not exist or is not loaded: $safePackId" }
    }

    private fun mergeResults(primary: LocalStorageResult, sidecar: LocalStorageResult?): LocalStorageResult {
        // ok is true only when both results are ok; changes are concatenated, and ref and the
        // other fields come from the primary. Blank messages are dropped before joining, so
        // "moved" and "" merge to "moved".
        if (sidecar == null) return primary
        return primary.copy(
            ok = primary.ok && sidecar.ok,
            changes = primary.changes + sidecar.changes,
            message = listOfNotNull(primary.message.takeIf { it.isNotBlank() }, sidecar.message.takeIf { it.isNotBlank() })
                .joinToString("; ")
        )
    }
}
