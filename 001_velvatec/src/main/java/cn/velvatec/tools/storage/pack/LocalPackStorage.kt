/*
 * Gives one pack access to board storage, through a LocalBoardStorage bound to the sanitized pack
 * id. Most public calls first run ensurePack so the pack directory exists, then delegate. For
 * animation files on the RESOURCE board, each draft, delete, copy and rename call also acts on a
 * ".meta" sidecar ref. The sidecar is prechecked before the primary runs, changed only when the
 * primary succeeds, and its outcome is folded into one merged result. withOfficialTransaction runs
 * a block under LocalPackAccess.mutate for this pack.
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

class LocalPackStorage(
    val packId: String = "default"
) {
    /**
     * Everything below (roots, adapters, archive backend, transactions) uses this sanitized id,
     * not the raw packId.
     */
    private val safePackId: String = LocalPackRoots.safePackId(packId)
    private val boardStorage: LocalBoardStorage =
        LocalBoardStorage(
            LocalFileStore(LocalPackRoots.root()),
            LocalPackAdapter.defaultAdapters(safePackId),
            LocalPackArchiveBackend(safePackId)
        )

    /**
     * When stored info exists, its physical path and container are overwritten with the current
     * values. Otherwise a fresh LocalPackInfo is built from the sanitized id and directory.
     */
    fun ensurePack(): LocalPackInfo {
        val packDirectory = LocalPackRoots.ensurePack(safePackId)
        val info = LocalPackInfoCodec.read(packDirectory)
        return if (info != null) {
            info.copy(
                physicalPackPath = LocalPackRoots.physicalPackPath(safePackId),
                container = LocalPackRoots.container(safePackId)
            )
        } else {
            LocalPackInfo(
                packId = safePackId,
                packDirectory = packDirectory
            )
        }
    }

    fun scanPack(): LocalPackScanResult {
        ensurePack()
        return LocalPackIndex.scanPack(safePackId)
    }

    fun scan(board: LocalStorageBoard): List<LocalStorageRef> {
        ensurePack()
        return boardStorage.scan(board).refs
    }

    fun status(ref: LocalStorageRef): LocalStorageResult {
        ensurePack()
        return boardStorage.status(ref)
    }

    /**
     * Unlike the other delegating calls, this precheck does not run ensurePack first.
     */
    fun check(
        ref: LocalStorageRef,
        action: LocalStorageAction,
        destination: LocalStorageRef? = null
    ): LocalStoragePrecheckResult = boardStorage.check(ref, action, destination)

    fun readOfficial(ref: LocalStorageRef): String? {
        ensurePack()
        return boardStorage.readOfficial(ref)
    }

    fun readDraft(ref: LocalStorageRef): String? {
        ensurePack()
        return boardStorage.readDraft(ref)
    }

    fun readOfficialBytes(ref: LocalStorageRef): Map<String, ByteArray> {
        ensurePack()
        return boardStorage.readOfficialBytes(ref)
    }

    fun readDraftBytes(ref: LocalStorageRef): Map<String, ByteArray> {
        ensurePack()
        return boardStorage.readDraftBytes(ref)
    }

    fun writeDraft(ref: LocalStorageRef, content: String): LocalStorageResult {
        ensurePack()
        return boardStorage.writeDraft(ref, content)
    }

    fun writeDraftFiles(
        ref: LocalStorageRef,
        contents: Map<String, String>
    ): LocalStorageResult {
        ensurePack()
        return boardStorage.writeDraftFiles(ref, contents)
    }

    fun writeDraftBytes(
        ref: LocalStorageRef,
        contents: Map<String, ByteArray>
    ): LocalStorageResult {
        ensurePack()
        return boardStorage.writeDraftBytes(ref, contents)
    }

    /**
     * If only the sidecar has a draft, only the sidecar is committed, and the result is relabelled
     * with the caller's ref. Otherwise the primary is committed, then the sidecar if it has a
     * draft, and both results are merged.
     */
    fun commitDraft(ref: LocalStorageRef): LocalStorageResult {
        ensurePack()
        // This is null for non-animation refs and for sidecars without a pending draft.
        val metadata = metadataSidecar(ref)?.takeIf(::hasDraft)
        if (!hasDraft(ref) && metadata != null) {
            return boardStorage.commitDraft(metadata).copy(ref = ref)
        }
        val primary = boardStorage.commitDraft(ref)
        return mergeResults(primary, metadata?.let(boardStorage::commitDraft))
    }

    /**
     * Mirrors commitDraft, discarding instead of committing.
     */
    fun discardDraft(ref: LocalStorageRef): LocalStorageResult {
        ensurePack()
        val metadata = metadataSidecar(ref)?.takeIf(::hasDraft)
        if (!hasDraft(ref) && metadata != null) {
            return boardStorage.discardDraft(metadata).copy(ref = ref)
        }
        val primary = boardStorage.discardDraft(ref)
        return mergeResults(primary, metadata?.let(boardStorage::discardDraft))
    }

    fun delete(ref: LocalStorageRef): LocalStorageResult {
        ensurePack()
        // A failed sidecar precheck throws IllegalArgumentException before anything is deleted.
        // The sidecar is removed only after the primary delete succeeds, so a failed primary
        // leaves both in place.
        val metadata = metadataSidecar(ref)?.takeIf(::exists)
        metadata?.let { requireReady(it, LocalStorageAction.DELETE) }
        val primary = boardStorage.delete(ref)
        return mergeResults(primary, metadata?.takeIf { primary.ok }?.let(boardStorage::delete))
    }

    fun copy(
        source: LocalStorageRef,
        destination: LocalStorageRef
    ): LocalStorageResult {
        ensurePack()
        // Once the source has an existing sidecar, the destination must also be an animation
        // resource. Otherwise requireNotNull throws before any change is made.
        val pair = metadataSidecar(source)?.takeIf(::exists)?.let { metadataSource ->
            metadataSource to requireNotNull(metadataSidecar(destination))
        }
        pair?.let { (metadataSource, metadataDestination) ->
            requireReady(metadataSource, LocalStorageAction.COPY, metadataDestination)
        }
        val primary = boardStorage.copy(source, destination)
        return mergeResults(
            primary,
            pair?.takeIf { primary.ok }?.let { (metadataSource, metadataDestination) ->
                boardStorage.copy(metadataSource, metadataDestination)
            }
        )
    }

    /**
     * Same precheck-then-follow order as copy, with rename as the action.
     */
    fun rename(
        source: LocalStorageRef,
        destination: LocalStorageRef
    ): LocalStorageResult {
        ensurePack()
        val pair = metadataSidecar(source)?.takeIf(::exists)?.let { metadataSource ->
            metadataSource to requireNotNull(metadataSidecar(destination))
        }
        pair?.let { (metadataSource, metadataDestination) ->
            requireReady(metadataSource, LocalStorageAction.RENAME, metadataDestination)
        }
        val primary = boardStorage.rename(source, destination)
        return mergeResults(
            primary,
            pair?.takeIf { primary.ok }?.let { (metadataSource, metadataDestination) ->
                boardStorage.rename(metadataSource, metadataDestination)
            }
        )
    }

    /**
     * The action's return value passes straight through. Any locking or atomicity is whatever
     * LocalPackAccess.mutate gives for this pack id.
     */
    fun <T> withOfficialTransaction(action: () -> T): T =
        LocalPackAccess.mutate(safePackId) { action() }

    // Animation resources keep their metadata in a ".meta" sidecar next to the file.
    private fun metadataSidecar(ref: LocalStorageRef): LocalStorageRef? {
        val animationWrapper = ref.takeIf {
            it.board == LocalStorageBoard.RESOURCE && AnimationAssetNaming.isAnimationFile(it.slot)
        }
        // The same board is kept and ".meta" is appended, so slot "x" becomes "x.meta".
        return animationWrapper?.copy(slot = "${ref.slot}.meta")
    }

    /**
     * A missing status counts as not existing.
     */
    private fun exists(ref: LocalStorageRef): Boolean =
        boardStorage.status(ref).status?.let { it.officialExists || it.draftExists } ?: false

    /**
     * A pending operation draft counts as a draft here too.
     */
    private fun hasDraft(ref: LocalStorageRef): Boolean =
        boardStorage.status(ref).status?.let { it.draftExists || it.operationDraftExists } ?: false

    private fun requireReady(
        ref: LocalStorageRef,
        action: LocalStorageAction,
        destination: LocalStorageRef? = null
    ) {
        val precheck = boardStorage.check(ref, action, destination)
        require(precheck.ok) {
            // When every precheck message is blank, the fallback text is used so the exception
            // still explains itself.
            precheck.messages.joinToString("; ").ifBlank { "Storage precheck failed." }
        }
    }

    /**
     * Every field except ok, changes and message is kept from the primary result, including its
     * ref. For example, primary ok with message "a" and sidecar failed with "" gives ok=false and
     * message "a".
     */
    private fun mergeResults(
        primary: LocalStorageResult,
        sidecar: LocalStorageResult?
    ): LocalStorageResult =
        if (sidecar == null) {
            primary
        } else {
            primary.copy(
                ok = primary.ok && sidecar.ok,
                changes = primary.changes + sidecar.changes,
                message = listOf(primary.message, sidecar.message)
                    .filter { it.isNotBlank() }
                    .joinToString("; ")
            )
        }
}
