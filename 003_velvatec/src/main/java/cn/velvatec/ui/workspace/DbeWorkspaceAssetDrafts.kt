/*
 * Keeps an ordered list of staged workspace edits that are not yet on disk or sent to the server,
 * and applies them in two ways. The edits cover pack create, rename, delete and unload, and asset
 * rename, move, copy, create, write and delete. project overlays the drafts on the tree read from
 * disk so the editor shows the pending result, using the private tree helpers such as rewrite,
 * move, copy, relocate, insert and mergeBranch. commitAndDrain runs each pack's local commit
 * callbacks, the transactional ones inside LocalPackAccess.mutateOfficial, then hands the drafts'
 * network payloads to a sender and removes the drafts. Unload drafts, and sent payload copies when
 * unloads are deferred, are held until finishPendingUnloads, confirmSentPayloads or
 * restoreSentPayloads settles them, while undoLast and discardAll walk the list backwards calling
 * undo callbacks.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.npc.network.editor.action.C2SMoveActionAssetPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SDeleteNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRenameNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SMoveStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreeDisplayNamePayload
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreePackagePayload
import cn.velvatec.npc.network.editor.workspace.C2SRenameWorkspaceAssetPayload
import cn.velvatec.npc.network.preset.C2SDeleteNpcTemplatePayload
import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspaceSectionInfo
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItem
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tools.storage.core.sync.LocalStorageAction
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackRoots
import java.nio.file.Path
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

internal class DbeWorkspaceAssetDrafts {
    /**
     * Staged edits in the order they were made. Order matters because supersedesName compares
     * neighbours, stageWrite searches from the end, undoLast pops the tail, and project replays
     * the list front to back.
     */
    private val drafts = mutableListOf<Draft>()
    /**
     * Maps each submitted unload draft to the pack id it must unload, which is the renamed id when
     * the same commit renamed the pack. Keys are data-class Drafts compared with their generated
     * equals. Entries stay until finishPendingUnloads, undoLast or discardAll removes them.
     */
    private val pendingUnloadTargets = LinkedHashMap<Draft, String>()
    /**
     * Copies of drafts whose payloads were sent during a deferred commit, stripped of commit and
     * undo and filed under the destination pack id. They still count for hasPendingChanges until
     * confirmSentPayloads drops them or restoreSentPayloads puts them back at the head of drafts.
     */
    private val pendingPayloadDrafts = mutableListOf<Draft>()

    /** 校验后续提交不会因同名资产失败。 */
    fun requireAvailableAssetName(
        packs: List<DbeWorkspacePackInfo>,
        packId: String,
        kind: DbeWorkspaceTreeItemKind,
        name: String,
        exceptId: String? = null,
    ) {
        require(name.isNotBlank()) { "名称不能为空" }
        // Checks against the projected view, not the raw read, so a name taken by a staged rename
        // or copy already counts as taken. If packId is absent from the projection, nothing
        // conflicts.
        val duplicated = project(packs).firstOrNull { it.id() == packId }?.boards()?.any { section ->
            assetNameConflicts(kind, exceptId, name, section.assets())
        } == true
        require(!duplicated) { "名称已存在：$name" }
    }

    /**
     * Accepts an id only if LocalPackRoots.safePackId leaves it unchanged and it is not .dbe-work.
     * It then rejects ids held by a pack already on disk, by a staged pack rename target, or by a
     * staged pack creation. Drafts whose packId equals sourcePackId are ignored, so a pack renamed
     * again does not clash with its own earlier staged rename.
     */
    fun requireAvailablePackId(packId: String, sourcePackId: String? = null) {
        require(packId == LocalPackRoots.safePackId(packId) && packId != ".dbe-work") { "无效的包 ID：$packId" }
        val physicalConflict = LocalPackAccess.discover(packId) != null || drafts.any { draft ->
            draft.kind == DbeWorkspaceTreeItemKind.PACK && draft.packId != sourcePackId &&
                (draft.destinationAssetId == packId || (draft.createdPack && draft.packId == packId))
        }
        require(
            !physicalConflict
        ) { "包已存在：$packId" }
    }

    /**
     * Stages a new pack, either empty or copied from sourcePackId, which must already be loaded.
     * The shared committed flag pairs the closures: a second commit after a successful one does
     * nothing, and undo deletes the pack only after a successful commit. The display name is set
     * to the id because commitAndDrain and project read a PACK draft with a null display name as a
     * deletion.
     */
    fun stageCreatedPack(packId: String, sourcePackId: String? = null) {
        requireAvailablePackId(packId)
        if (sourcePackId != null) require(LocalPackAccess.isLoaded(sourcePackId)) { "请先加载资产包：$sourcePackId" }
        var committed = false
        drafts += Draft(packId, DbeWorkspaceTreeItemKind.PACK, packId, packId, commit = {
            if (!committed) {
                if (sourcePackId == null) {
                    LocalPackAccess.createPack(packId).getOrThrow()
                } else {
                    LocalPackAccess.copyPack(sourcePackId, packId, packId).getOrThrow()
                }
                committed = true
            }
        }, undo = {
            if (committed) {
                LocalPackAccess.deletePack(packId).getOrThrow()
                committed = false
            }
        }, createdPack = true)
    }

    /**
     * True while a draft that creates packId is still staged; commitAndDrain clears it when it
     * removes that pack's history.
     */
    fun isPendingCreatedPack(packId: String): Boolean = drafts.any { it.createdPack && it.packId == packId }

    /**
     * Tells whether any staged draft will occupy this pack, or this asset location inside it, once
     * committed; isPhysicalLocationMatch holds the matching rules.
     */
    fun isPendingPhysicalLocation(packId: String, kind: DbeWorkspaceTreeItemKind, assetId: String): Boolean =
        drafts.any { draft -> isPhysicalLocationMatch(draft, packId, kind, assetId) }

    /**
     * Stages a pack rename whose commit renames it on disk. destinationAssetId carries the new id,
     * which commitAndDrain uses to retarget the pack's payloads and unload targets, and
     * displayName, set to target, becomes the pack name shown by project.
     */
    fun stageRenamePack(packId: String, target: String) {
        requireAvailablePackId(target, packId)
        drafts += Draft(packId, DbeWorkspaceTreeItemKind.PACK, packId, target, commit = {
            LocalPackAccess.renamePack(packId, target, target).getOrThrow()
        }, destinationAssetId = target)
    }

    /**
     * Stages a rename that only carries a network payload. Having no commit or undo, undoLast
     * simply drops it, and commitAndDrain may skip it when the very next draft renames the same
     * asset again.
     */
    fun stageRename(
        packId: String,
        kind: DbeWorkspaceTreeItemKind,
        assetId: String,
        displayName: String,
        payload: CustomPacketPayload,
    ) {
        drafts += Draft(
            packId = packId,
            kind = kind,
            assetId = assetId,
            displayName = displayName,
            payload = payload,
        )
    }

    /**
     * Works like stageRename, but when targetId differs from assetId it is recorded as
     * destinationAssetId. project then treats the draft as an id rename through renameInPlace, and
     * isPhysicalLocationMatch reports the new id as occupied. With an unchanged id the destination
     * stays null, so the draft is only a label change and may still be superseded.
     */
    fun stageIdentityRename(
        packId: String,
        kind: DbeWorkspaceTreeItemKind,
        assetId: String,
        targetId: String,
        displayName: String,
        payload: C2SRenameWorkspaceAssetPayload,
    ) {
        drafts += Draft(
            packId = packId,
            kind = kind,
            assetId = assetId,
            displayName = displayName,
            payload = payload,
            destinationAssetId = targetId.takeIf { it != assetId },
        )
    }

    /**
     * Stages a deletion by leaving displayName null, the marker that rewrite and
     * deletedAnimationGraphIds read as removal. A given commit runs inside the pack's
     * mutateOfficial transaction, and protectedPaths feed that transaction's lock.
     */
    fun stageDelete(
        packId: String,
        kind: DbeWorkspaceTreeItemKind,
        assetId: String,
        payload: CustomPacketPayload? = null,
        commit: (() -> Unit)? = null,
        protectedPaths: List<Path>? = null,
    ) {
        drafts += Draft(packId, kind, assetId, payload = payload, commit = commit, protectedPaths = protectedPaths)
    }

    /**
     * Stages deleting a whole pack. Because displayName stays null, project hides the pack at
     * once. commitAndDrain runs only the last such commit for the pack and drops every other draft
     * of that pack without running it.
     */
    fun stageDeletePack(packId: String, commit: () -> Unit, undo: () -> Unit) {
        drafts += Draft(packId, DbeWorkspaceTreeItemKind.PACK, packId, commit = commit, undo = undo)
    }

    /**
     * Stages a move; a set destinationPackId makes it a cross-pack move, shown by removing the
     * item from the source board and adding it to the destination board. renamedExistingAssetId is
     * the id an asset already at the destination is renamed to first. With
     * commitOutsideTransaction the commit runs before the pack transaction, and
     * rollbackAfterCommit is what commitAndDrain calls if a later step of the same pack fails.
     */
    fun stageMove(
        packId: String,
        kind: DbeWorkspaceTreeItemKind,
        assetId: String,
        destinationAssetId: String,
        destinationParentId: String?,
        renamedExistingAssetId: String?,
        payload: CustomPacketPayload?,
        destinationPackId: String? = null,
        boardId: String? = null,
        commit: (() -> Unit)? = null,
        undo: (() -> Unit)? = null,
        commitOutsideTransaction: Boolean = false,
        rollbackAfterCommit: (() -> Unit)? = null,
    ) {
        drafts += Draft(
            packId = packId,
            kind = kind,
            assetId = assetId,
            payload = payload,
            commit = commit,
            undo = undo,
            destinationAssetId = destinationAssetId,
            destinationParentId = destinationParentId,
            destinationPackId = destinationPackId,
            boardId = boardId,
            renamedExistingAssetId = renamedExistingAssetId,
            commitOutsideTransaction = commitOutsideTransaction,
            rollbackAfterCommit = rollbackAfterCommit,
        )
    }

    /**
     * Stages a new asset whose commit and undo write and remove it. protectedPaths go to the
     * transaction lock built in commitAndDrain.
     */
    fun stageCreate(
        packId: String,
        kind: DbeWorkspaceTreeItemKind,
        assetId: String,
        displayName: String,
        commit: () -> Unit,
        undo: () -> Unit,
        protectedPaths: List<Path>? = null,
    ) {
        drafts += Draft(
            packId = packId,
            kind = kind,
            assetId = assetId,
            displayName = displayName,
            commit = commit,
            undo = undo,
            protectedPaths = protectedPaths,
        )
    }

    /**
     * Stages a content write. If a committing draft for the same asset, or a copy producing it, is
     * already staged, the newest such draft only gets the new displayName, and this call's commit,
     * undo and protectedPaths are not stored. Otherwise a new draft is appended.
     */
    fun stageWrite(
        packId: String,
        kind: DbeWorkspaceTreeItemKind,
        assetId: String,
        displayName: String,
        commit: () -> Unit,
        undo: () -> Unit,
        protectedPaths: List<Path>? = null,
    ) {
        val index = drafts.indexOfLast {
            it.packId == packId && it.kind == kind &&
                (it.assetId == assetId || it.copiedAssetId == assetId) && it.commit != null
        }
        if (index >= 0) {
            // copy keeps every other field, including the earlier commit and undo closures.
            drafts[index] = drafts[index].copy(displayName = displayName)
        } else {
            drafts += Draft(
                packId,
                kind,
                assetId,
                displayName,
                commit = commit,
                undo = undo,
                protectedPaths = protectedPaths,
            )
        }
    }

    /**
     * Stages a copy, with copiedAssetId and destinationAssetId both holding the new id. Without
     * destinationPackId, project adds the copy beside its source through copy(). With it, the copy
     * arrives through project's incoming branch for that pack. stageWrite can later match the
     * draft by its copied id.
     */
    fun stageCopy(
        packId: String,
        kind: DbeWorkspaceTreeItemKind,
        assetId: String,
        copiedAssetId: String,
        displayName: String,
        payload: CustomPacketPayload? = null,
        commit: (() -> Unit)? = null,
        undo: (() -> Unit)? = null,
        destinationPackId: String? = null,
        destinationParentId: String? = null,
        boardId: String? = null,
        renamedExistingAssetId: String? = null,
        commitOutsideTransaction: Boolean = false,
        rollbackAfterCommit: (() -> Unit)? = null,
    ) {
        drafts += Draft(
            packId = packId,
            kind = kind,
            assetId = assetId,
            displayName = displayName,
            payload = payload,
            commit = commit,
            undo = undo,
            destinationAssetId = copiedAssetId,
            destinationParentId = destinationParentId,
            destinationPackId = destinationPackId,
            boardId = boardId,
            renamedExistingAssetId = renamedExistingAssetId,
            copiedAssetId = copiedAssetId,
            commitOutsideTransaction = commitOutsideTransaction,
            rollbackAfterCommit = rollbackAfterCommit,
        )
    }

    /**
     * Reverts the newest draft by running its undo, dropping its unload target and removing it,
     * and returns false on an empty list. An exception from undo propagates and leaves the draft
     * in place.
     */
    fun undoLast(): Boolean {
        if (drafts.isEmpty()) return false
        drafts.last().undo?.invoke()
        pendingUnloadTargets.remove(drafts.last())
        drafts.removeLast()
        return true
    }

    /**
     * Stages an unload, at most one per pack. commitAndDrain does not run it with the other
     * drafts; it only records the target id, the renamed id if the same commit renamed the pack.
     * finishPendingUnloads then passes that id to commit.
     */
    fun stageUnloadPack(packId: String, commit: (String) -> Unit) {
        require(drafts.none { it.packId == packId && it.unloadPack != null }) { "资产包已经等待卸载：$packId" }
        drafts += Draft(packId, DbeWorkspaceTreeItemKind.PACK, packId, packId, unloadPack = commit)
    }

    fun isPendingUnloadPack(packId: String): Boolean = drafts.any { it.packId == packId && it.unloadPack != null }

    /**
     * Undoes every draft newest first, ignoring undo failures so the rest still run, then clears
     * all state, including sent but unconfirmed payload copies.
     */
    fun discardAll() {
        drafts.asReversed().forEach { runCatching { it.undo?.invoke() } }
        drafts.clear()
        pendingUnloadTargets.clear()
        pendingPayloadDrafts.clear()
    }

    fun hasPendingUnloads(): Boolean = drafts.any { it.unloadPack != null }
    /**
     * Counts drafts naming packId as source or destination pack, plus payloads sent under it and
     * not yet confirmed.
     */
    fun hasPendingChanges(packId: String): Boolean = (drafts + pendingPayloadDrafts).any {
        it.packId == packId || it.destinationPackId == packId
    }

    /**
     * Called once deferred payloads are acknowledged; the kept copies are dropped.
     */
    fun confirmSentPayloads() {
        pendingPayloadDrafts.clear()
    }

    /**
     * Puts the sent copies back ahead of newer drafts so the next commitAndDrain resends them
     * first. Their commit and undo were stripped, so a resend repeats no local write, and undoLast
     * on them only removes them.
     */
    fun restoreSentPayloads() {
        drafts.addAll(0, pendingPayloadDrafts)
        pendingPayloadDrafts.clear()
    }

    /**
     * Runs each staged unload with its recorded target, falling back to its own pack id when
     * commitAndDrain has not handled it yet, then removes it. filter takes a snapshot, so removing
     * from drafts inside the loop does not disturb the iteration. Returns whether anything was
     * unloaded.
     */
    fun finishPendingUnloads(): Boolean {
        var unloaded = false
        drafts.filter { it.unloadPack != null }.forEach { draft ->
            draft.unloadPack?.invoke(pendingUnloadTargets[draft] ?: draft.packId)
            drafts.remove(draft)
            pendingUnloadTargets.remove(draft)
            unloaded = true
        }
        return unloaded
    }

    /** 紧随其后的同一资产改名只改显示名时，前一条改名无需再发送。 */
    private fun supersedesName(draft: Draft, later: Draft?): Boolean {
        // Only a bare payload rename can be superseded. Both drafts must hit the same pack, kind
        // and asset, the earlier one must not change the id, and neither may carry commit or undo.
        // Only the immediate neighbour is compared, so any draft in between keeps both.
        if (later == null || draft.packId != later.packId || draft.kind != later.kind ||
            draft.assetId != later.assetId || draft.destinationAssetId != null || draft.commit != null ||
            later.commit != null || draft.undo != null || later.undo != null
        ) return false
        val old = draft.payload
        val next = later.payload
        // For each listed payload type, the earlier draft is dropped only if copying the later
        // one's name fields and request id onto it yields the later payload exactly. For example,
        // a workspace rename A→A named X followed by one A→A named Y sends only the second. The
        // earlier workspace or package rename must keep its id (source equals target). Other
        // payload types are never dropped.
        return when (old) {
            is C2SRenameWorkspaceAssetPayload -> next is C2SRenameWorkspaceAssetPayload &&
                old.sourceId == old.targetId && old.copy(
                targetId = next.targetId,
                displayName = next.displayName,
                requestId = next.requestId,
            ) == next

            is C2SRenameStateTreePackagePayload -> next is C2SRenameStateTreePackagePayload &&
                old.packageId == old.targetPackageId && old.copy(
                targetPackageId = next.targetPackageId,
                displayName = next.displayName,
            ) == next

            is C2SRenameStateTreeDisplayNamePayload -> next is C2SRenameStateTreeDisplayNamePayload &&
                old.copy(displayName = next.displayName, requestId = next.requestId) == next

            is C2SRenameNpcAnimationGraphPayload -> next is C2SRenameNpcAnimationGraphPayload &&
                old.copy(displayName = next.displayName) == next

            else -> false
        }
    }

    fun commitAndDrain(sendPayload: (CustomPacketPayload) -> Unit, deferUnloads: Boolean = false) {
        // Taken before any draft is removed, so the refresh notice at the end goes out whenever a
        // local commit was staged at the start, pack deletions included.
        val publishedLocalChanges = drafts.any { it.commit != null }
        // Drops a bare rename whose next neighbour renames the same asset again. The dropped draft
        // is still removed below, because packHistory comes from the full list.
        val effectiveDrafts = drafts.filterIndexed { index, draft -> !supersedesName(draft, drafts.getOrNull(index + 1)) }
        val groups = effectiveDrafts.groupBy { it.packId }
        // Groups holding a pack creation run first, so a new pack exists on disk before other
        // packs' commits run. Within each half, groups keep the order in which their packs first
        // appear.
        val orderedGroups = groups.entries.partition { (_, items) -> items.any { it.createdPack } }
        (orderedGroups.first + orderedGroups.second).forEach { (packId, submittedDrafts) ->
            val packHistory = drafts.filter { it.packId == packId }
            val packUnloads = submittedDrafts.filter { it.unloadPack != null }
            val packEvents = submittedDrafts.filter { it.kind == DbeWorkspaceTreeItemKind.PACK && it.unloadPack == null }
            // A PACK draft without a display name is a staged pack deletion. Only the last one's
            // commit runs, and every draft of the pack, unload drafts included, is dropped without
            // its commit running or its payload being sent.
            if (packEvents.any { it.displayName == null }) {
                packEvents.last { it.displayName == null }.commit?.invoke()
                drafts.removeAll(packHistory.toSet())
                return@forEach
            }
            // Leaves the asset drafts; pack creation and rename commits are run separately around
            // them.
            val packDrafts = submittedDrafts - packEvents.toSet() - packUnloads.toSet()
            // Drafts marked commitOutsideTransaction commit one by one before the transaction and
            // are recorded so a later failure can roll them back; the rest commit together in one
            // mutateOfficial call.
            val independent = packDrafts.filter { it.commitOutsideTransaction }
            val transactional = packDrafts.filterNot { it.commitOutsideTransaction }
            val committed = mutableListOf<Draft>()
            val packCreation = packEvents.firstOrNull { it.createdPack }
            try {
                // The pack creation runs first so the following writes have a pack to go into.
                packCreation?.commit?.invoke()
                independent.forEach {
                    it.commit?.invoke()
                    committed += it
                }
                if (transactional.any { it.commit != null }) {
                    val transactionalWrites = transactional.filter { it.commit != null }
                    // 只保留最外层的受保护路径
                    val lockedPaths = transactionalWrites.takeIf { drafts -> drafts.all { it.protectedPaths != null } }
                        ?.flatMap { draft -> draft.protectedPaths.orEmpty() }
                        ?.map { it.toAbsolutePath().normalize() }
                        ?.distinct()
                        ?.let { all -> all.filter { path -> all.none { other -> path != other && path.startsWith(other) } } }
                    // lockedPaths stays null unless every committing draft lists protectedPaths.
                    // Otherwise paths are normalized and deduplicated, and any path lying under
                    // another listed one is dropped, so /p/a and /p/a/b leave only /p/a. Inside
                    // the transaction every transactional draft is visited, and those without
                    // commit are skipped by the safe call.
                    LocalPackAccess.mutateOfficial(packId, protectedPaths = lockedPaths, transactional = true) {
                        transactional.forEach { it.commit?.invoke() }
                    }
                }
            } catch (failure: Throwable) {
                // Rolls back in reverse order the outside-transaction commits that finished, then
                // undoes the pack creation, attaching rollback errors to the original failure as
                // suppressed. Drafts of this and later groups stay staged; groups handled earlier
                // in the loop were already removed.
                committed.asReversed().forEach { draft ->
                    runCatching { draft.rollbackAfterCommit?.invoke() }.onFailure(failure::addSuppressed)
                }
                runCatching { packCreation?.undo?.invoke() }.onFailure(failure::addSuppressed)
                throw failure
            }
            // The newest staged pack rename. When one exists, every payload of the pack is
            // readdressed to the new id, because the rename commit below runs before they are
            // sent.
            val renamePack = packEvents.lastOrNull { it.destinationAssetId != null }
            val payloads = packDrafts.mapNotNull { it.payload }.let { payloads ->
                if (renamePack == null) {
                    payloads
                } else {
                    payloads.map { retargetPayload(it, requireNotNull(renamePack.destinationAssetId)) }
                }
            }
            // Filtered from the same list by the same condition as payloads, so
            // payloadDrafts[index] is the draft behind payloads[index].
            val payloadDrafts = packDrafts.filter { it.payload != null }
            renamePack?.commit?.invoke()
            val destinationPackId = renamePack?.destinationAssetId ?: packId
            payloads.forEachIndexed { index, payload ->
                sendPayload(payload)
                // With deferred unloads each sent draft is kept, filed under the post-rename pack
                // id, so restoreSentPayloads can resend it and hasPendingChanges still reports the
                // pack.
                if (deferUnloads) {
                    pendingPayloadDrafts += payloadDrafts[index].copy(
                        packId = destinationPackId,
                        payload = payload,
                        commit = null,
                        undo = null,
                    )
                }
            }
            // Unload drafts stay in drafts; only their target is recorded here, and the removal
            // below keeps them.
            packUnloads.forEach { pendingUnloadTargets[it] = renamePack?.destinationAssetId ?: it.packId }
            drafts.removeAll(packHistory.filter { it.unloadPack == null }.toSet())
        }
        // With deferUnloads, staged unloads stay until the caller invokes finishPendingUnloads.
        if (!deferUnloads) finishPendingUnloads()
        if (publishedLocalChanges) {
            LocalStorageRefreshCenter.notifyBoardChange(
                LocalStorageBoard.RESOURCE,
                "workspace",
                LocalStorageAction.COMMIT_DRAFT,
                "workspace_asset_mutation",
            )
        }
    }

    /**
     * Runs a full commit, collecting payloads in order instead of sending them. Unloads are not
     * deferred, so they have already run by the time the caller gets the list.
     */
    fun commitAndDrainPayloads(): List<CustomPacketPayload> = buildList { commitAndDrain(::add) }

    /**
     * Same as commitAndDrainPayloads, local commits and unloads included.
     */
    fun drainPayloads(): List<CustomPacketPayload> = commitAndDrainPayloads()

    /**
     * Maps each staged animation blueprint id, or the copy's id for copies, to its pending display
     * name, skipping drafts without a name. For repeated ids toMap keeps the later draft.
     */
    fun animationGraphNameOverrides(packId: String): Map<String, String> = drafts.asSequence()
        .filter { it.packId == packId && it.kind == DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT }
        .mapNotNull { draft -> (draft.copiedAssetId ?: draft.assetId) to (draft.displayName ?: return@mapNotNull null) }
        .toMap()

    /**
     * Staged animation blueprint drafts for the pack whose display name is null, returned by
     * source asset id.
     */
    fun deletedAnimationGraphIds(packId: String): Set<String> = drafts.asSequence()
        .filter {
            it.packId == packId && it.kind == DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT && it.displayName == null
        }.mapTo(mutableSetOf()) { it.assetId }

    /** 把尚未写入磁盘的草稿投影到当前已读结果。 */
    fun project(packs: List<DbeWorkspacePackInfo>): List<DbeWorkspacePackInfo> {
        // Packs staged for creation but not yet read from disk get a placeholder: the id as name,
        // version 1.0, a path under the pack root, and no modules or boards.
        val physicalPacks = packs + drafts.filter { it.createdPack }.filter { draft ->
            packs.none { it.id() == draft.packId }
        }.map { draft ->
            DbeWorkspacePackInfo(
                draft.packId,
                draft.packId,
                "1.0",
                LocalPackRoots.root().resolve(draft.packId),
                emptyList(),
                emptyList(),
                0,
                0,
            )
        }
        // Packs with a staged PACK draft whose display name is null, that is a pending deletion,
        // disappear from the view.
        return physicalPacks.filterNot { pack ->
            drafts.any { it.kind == DbeWorkspaceTreeItemKind.PACK && it.packId == pack.id() && it.displayName == null }
        }.map { pack ->
            if (drafts.any { it.unloadPack != null && (it.packId == pack.id() || pendingUnloadTargets[it] == pack.id()) }) {
                // A pack awaiting unload, matched by its own id or the renamed id recorded for it,
                // is shown at its archive path with no boards and zero counts.
                return@map DbeWorkspacePackInfo(
                    pack.id(),
                    pack.name(),
                    pack.version(),
                    LocalPackAccess.archivePath(pack.id()),
                    pack.modules(),
                    emptyList(),
                    0,
                    0,
                )
            }
            // Drafts touching this pack as source or as destination; a pack no draft touches is
            // returned as read.
            val packEvents = drafts.filter { it.packId == pack.id() || it.destinationPackId == pack.id() }
            if (packEvents.isEmpty()) return@map pack
            val boards = pack.boards().map { board ->
                var assets = board.assets()
                // First replays this pack's own asset drafts in staging order. Copies add a
                // sibling, drafts with a destination id move or rename, and the rest relabel the
                // item, or delete it when the name is null.
                packEvents.filter { it.destinationPackId == null && it.kind != DbeWorkspaceTreeItemKind.PACK }.forEach { draft ->
                    assets = when {
                        draft.copiedAssetId != null -> copy(assets, draft)
                        draft.destinationAssetId != null -> move(assets, draft)
                        else -> rewrite(assets, draft)
                    }
                }
                // Then takes out items this pack moves to another pack, and for state trees the
                // folders left empty by that; copies to other packs keep their source.
                packEvents.filter {
                    it.packId == pack.id() && it.destinationPackId != null && it.copiedAssetId == null &&
                        boardId(it) == board.id()
                }.forEach { assets = remove(assets, it, cleanFolders = it.kind == DbeWorkspaceTreeItemKind.STATE_TREE) }
                // Finally adds items arriving from other packs, and copies aimed here with an
                // explicit destination pack. If an asset already at the destination is to be
                // renamed, it is renamed first, in place or under the destination parent.
                drafts.filter {
                    it.destinationPackId == pack.id() && (it.packId != pack.id() || it.copiedAssetId != null) &&
                        boardId(it) == board.id()
                }.forEach { draft ->
                    draft.renamedExistingAssetId?.let { existingId ->
                        val rename = draft.copy(
                            packId = pack.id(),
                            assetId = requireNotNull(draft.destinationAssetId),
                            destinationAssetId = existingId,
                            destinationPackId = null,
                            renamedExistingAssetId = null,
                        )
                        assets = if (draft.destinationParentId.isNullOrBlank()) {
                            renameInPlace(assets, rename)
                        } else {
                            relocate(assets, rename, cleanFolders = false)
                        }
                    }
                    // The source item is looked up in the unprojected input of its source pack. If
                    // that pack, board or item is missing, or an item with the destination id is
                    // already here, nothing is added.
                    val packInfo = packs.firstOrNull { it.id() == draft.packId }
                    val section = packInfo?.boards()?.firstOrNull { it.id() == board.id() } ?: return@forEach
                    val sourcePath = findPath(section.assets(), draft) ?: return@forEach
                    val sourceItem = sourcePath.last()
                    val destinationId = requireNotNull(draft.destinationAssetId)
                    if (find(assets, draft.copy(assetId = destinationId)) != null) return@forEach
                    // The added item is labelled with the last segment of its id for actions, else
                    // with the staged name or the source label, and copiedItem builds it as a root
                    // copy.
                    val copyDraft = draft.copy(
                        displayName = if (draft.kind == DbeWorkspaceTreeItemKind.ACTION) {
                            destinationId.substringAfterLast('/')
                        } else {
                            draft.displayName ?: sourceItem.label()
                        },
                        copiedAssetId = destinationId,
                    ).let { copyDraft ->
                        copiedItem(sourceItem, copyDraft, root = true)
                    }
                    // With a destination parent the item goes under that parent, plus any state
                    // tree folders taken from its id. Otherwise it is placed under the same
                    // ancestor chain it had in the source pack, recreating missing ancestors.
                    assets = draft.destinationParentId?.takeIf { it.isNotBlank() }?.let { parentId ->
                        insert(assets, parentKind(draft.kind), parentId, destinationFolders(draft), copyDraft)
                    } ?: mergeBranch(assets, sourcePath.dropLast(1), copyDraft)
                }
                DbeWorkspaceSectionInfo(
                    board.id(),
                    board.displayName(),
                    board.enabled(),
                    board.fileCount(),
                    board.draftCount(),
                    board.operationCount(),
                    assets,
                )
            }
            // The shown name is that of the newest staged pack rename, if any.
            DbeWorkspacePackInfo(
                pack.id(),
                packEvents.lastOrNull { it.kind == DbeWorkspaceTreeItemKind.PACK && it.destinationAssetId != null }?.displayName ?: pack.name(),
                pack.version(),
                pack.path(),
                pack.modules(),
                boards,
                pack.draftCount(),
                pack.operationCount(),
            )
        }
    }

    /**
     * An explicit board id wins; otherwise the board follows the kind, and kinds without a board
     * give null, so such drafts match no board here.
     */
    private fun boardId(draft: Draft): String? = draft.boardId ?: boardId(draft.kind)

    private fun boardId(kind: DbeWorkspaceTreeItemKind): String? = when (kind) {
        DbeWorkspaceTreeItemKind.STATE_TREE, DbeWorkspaceTreeItemKind.FOLDER -> "state_tree"
        DbeWorkspaceTreeItemKind.ACTION, DbeWorkspaceTreeItemKind.ACTION_CATEGORY -> "actions"
        DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> "animation_blueprint"
        DbeWorkspaceTreeItemKind.NPC -> "npc"
        else -> null
    }

    /**
     * Readdresses a payload to the pack's new id. Only the listed payload types can follow a pack
     * rename; any other throws an IllegalStateException naming the payload type.
     */
    private fun retargetPayload(payload: CustomPacketPayload, packId: String): CustomPacketPayload = when (payload) {
        is C2SRenameStateTreeDisplayNamePayload -> payload.copy(packId = packId)
        is C2SRenameStateTreePackagePayload -> payload.copy(packId = packId)
        is C2SDeleteStateTreeDocumentPayload -> payload.copy(packId = packId)
        is C2SDeleteStateTreePackagePayload -> payload.copy(packId = packId)
        is C2SMoveStateTreeDocumentPayload -> payload.copy(packId = packId)
        is C2SMoveActionAssetPayload -> payload.copy(packId = packId)
        is C2SRenameNpcAnimationGraphPayload -> payload.copy(packId = packId)
        is C2SDeleteNpcAnimationGraphPayload -> payload.copy(packId = packId)
        is C2SDeleteNpcTemplatePayload -> payload.copy(packId = packId)
        is C2SRenameWorkspaceAssetPayload -> payload.copy(packId = packId)
        else -> error("包改名不支持该待提交操作：${payload.type().id()}")
    }

    /**
     * Container kind used for inserting: actions go under action categories, state trees and every
     * other kind under folders.
     */
    private fun parentKind(kind: DbeWorkspaceTreeItemKind) = when (kind) {
        DbeWorkspaceTreeItemKind.STATE_TREE -> DbeWorkspaceTreeItemKind.FOLDER
        DbeWorkspaceTreeItemKind.ACTION -> DbeWorkspaceTreeItemKind.ACTION_CATEGORY
        else -> DbeWorkspaceTreeItemKind.FOLDER
    }

    private fun rewrite(
        nodes: List<DbeWorkspaceTreeItem>,
        draft: Draft,
    ): List<DbeWorkspaceTreeItem> = nodes.mapNotNull { rewrite(it, draft) }

    /**
     * Returns null to drop the item. With a null displayName the draft is a deletion: a matching
     * item is dropped, and so is any parent whose children were all dropped by it, such as a
     * folder holding only the deleted tree. Otherwise only the matching item's label changes.
     * Unchanged subtrees keep the same instance.
     */
    private fun rewrite(item: DbeWorkspaceTreeItem, draft: Draft): DbeWorkspaceTreeItem? {
        val match = item.kind() == draft.kind && item.assetId() == draft.assetId
        if (match && draft.displayName == null) return null
        val children = rewrite(item.children(), draft)
        if (draft.displayName == null && item.children().isNotEmpty() && children.isEmpty()) return null
        val label = if (match) draft.displayName.orEmpty() else item.label()
        if (label == item.label() && children == item.children()) return item
        return DbeWorkspaceTreeItem(item.id(), label, children, item.kind(), item.assetId())
    }

    /**
     * Applies a move or id rename inside one pack. An asset already at the destination that is to
     * be renamed is first moved to renamedExistingAssetId. The draft's own item is then renamed in
     * place when there is no parent, or relocated under the destination parent.
     */
    private fun move(
        nodes: List<DbeWorkspaceTreeItem>,
        draft: Draft,
    ): List<DbeWorkspaceTreeItem> {
        val destination = requireNotNull(draft.destinationAssetId)
        val before = draft.renamedExistingAssetId?.let { existingId ->
            val rename = draft.copy(assetId = destination, destinationAssetId = existingId, renamedExistingAssetId = null)
            if (draft.destinationParentId == null) {
                renameInPlace(nodes, rename)
            } else {
                relocate(nodes, rename, cleanFolders = false)
            }
        } ?: nodes
        return if (draft.destinationParentId == null) {
            renameInPlace(before, draft)
        } else {
            relocate(before, draft, cleanFolders = draft.kind == DbeWorkspaceTreeItemKind.STATE_TREE)
        }
    }

    /**
     * Walks the tree depth first. Next to each item matching the draft's kind and source id it
     * adds a root copy, unless a sibling already has the copied id. Every level is re-sorted by
     * lowercase label, so the copy lands in label order.
     */
    private fun copy(
        nodes: List<DbeWorkspaceTreeItem>,
        draft: Draft,
    ): List<DbeWorkspaceTreeItem> = nodes.flatMap { item ->
        val children = copy(item.children(), draft)
        val rewireChildren = if (children == item.children()) {
            item
        } else {
            DbeWorkspaceTreeItem(item.id(), item.label(), children, item.kind(), item.assetId())
        }
        if (item.kind() != draft.kind || item.assetId() != draft.assetId) return@flatMap listOf(rewireChildren)
        if (nodes.any { it.kind() == draft.kind && it.assetId() == draft.copiedAssetId }) return@flatMap listOf(rewireChildren)
        listOf(rewireChildren, copiedItem(item, draft, root = true))
    }.sortedBy { it.label().lowercase() }

    /**
     * Copies item and its subtree for draft.copiedAssetId. The root takes the destination as asset
     * id and the staged name, or empty, as label. Descendants keep their asset ids, except when
     * copying a folder or action category, where ids under the source are retargeted; blank ids
     * stay blank. The root's node id is action:dest, category:dest, the old id if the asset id is
     * unchanged, or the destination's last segment.
     */
    private fun copiedItem(
        item: DbeWorkspaceTreeItem,
        draft: Draft,
        root: Boolean = false,
    ): DbeWorkspaceTreeItem {
        val destination = requireNotNull(draft.copiedAssetId)
        val assetId = when {
            root -> destination
            item.assetId().isBlank() -> ""
            draft.kind != DbeWorkspaceTreeItemKind.FOLDER && draft.kind != DbeWorkspaceTreeItemKind.ACTION_CATEGORY -> item.assetId()
            else -> retargetChildAssetId(item.assetId(), draft.assetId, destination)
        }
        val id = when {
            root && draft.kind == DbeWorkspaceTreeItemKind.ACTION -> "action:$destination"
            root && draft.kind == DbeWorkspaceTreeItemKind.ACTION_CATEGORY -> "category:$destination"
            root && destination == item.assetId() -> item.id()
            root -> destination.substringAfterLast('/')
            else -> item.id()
        }
        return DbeWorkspaceTreeItem(
            id,
            if (root) draft.displayName.orEmpty() else item.label(),
            item.children().map { copiedItem(it, draft) },
            item.kind(),
            assetId,
        )
    }

    /**
     * Rewrites an id lying under source so it lies under target. Bracketed ids [a]b:c::d are read
     * as b/a/c, keeping ::d as a suffix. For example, [t]ns:a/b with source ns/t/a and target
     * ns/t/z reads as ns/t/a/b, becomes ns/t/z/b, and is rebuilt as [t]ns:z/b. Other ids fall back
     * to replacing a state_trees/source/ segment and a leading source/ prefix.
     */
    private fun retargetChildAssetId(assetId: String, source: String, target: String): String {
        if (assetId.startsWith('[')) {
            val separator = assetId.indexOf(']')
            val colon = assetId.indexOf(':', separator + 1)
            // separator > 1 requires a non-empty bracket part, and the colon must come after the
            // bracket.
            if (separator > 1 && colon > separator) {
                val suffix = assetId.substringAfter("::", "").takeIf { it.isNotBlank() }?.let { "::$it" }.orEmpty()
                val id = arrayOf(
                    assetId.substring(separator + 1, colon),
                    assetId.substring(1, separator),
                    assetId.substring(colon + 1).substringBefore("::"),
                ).joinToString("/")
                if (id == source || id.startsWith("$source/")) {
                    val retargeted = target + id.removePrefix(source)
                    val parts = retargeted.split('/')
                    // Fewer than three parts cannot be rebuilt in the bracket form, so such ids
                    // fall through to the plain replacement.
                    if (parts.size >= 3) return "[${parts[1]}]${parts[0]}:${parts.drop(2).joinToString("/")}$suffix"
                }
            }
        }
        return assetId.replace("state_trees/$source/", "state_trees/$target/").let { id ->
            if (id.startsWith("$source/")) target + id.removePrefix(source) else id
        }
    }

    /**
     * Moves the draft's item under destinationParentId. If the item is not found, or its kind is
     * neither state tree nor action, the input comes back unchanged. The moved node takes the
     * destination as asset id. For actions its id is action:dest and its label the last segment;
     * otherwise its id is the last segment and the old label stays. Children move along unchanged.
     */
    private fun relocate(
        nodes: List<DbeWorkspaceTreeItem>,
        draft: Draft,
        cleanFolders: Boolean,
    ): List<DbeWorkspaceTreeItem> {
        val found = find(nodes, draft) ?: return nodes
        val withoutOld = remove(nodes, draft, cleanFolders)
        val destination = requireNotNull(draft.destinationAssetId)
        val moved = DbeWorkspaceTreeItem(
            if (draft.kind == DbeWorkspaceTreeItemKind.ACTION) "action:$destination" else destination.substringAfterLast('/'),
            if (draft.kind == DbeWorkspaceTreeItemKind.ACTION) destination.substringAfterLast('/') else found.label(),
            found.children(),
            found.kind(),
            destination,
        )
        val parentKind = when (draft.kind) {
            DbeWorkspaceTreeItemKind.STATE_TREE -> DbeWorkspaceTreeItemKind.FOLDER
            DbeWorkspaceTreeItemKind.ACTION -> DbeWorkspaceTreeItemKind.ACTION_CATEGORY
            else -> return nodes
        }
        val parentId = requireNotNull(draft.destinationParentId)
        // State trees also get intermediate folders derived from their destination id.
        return insert(withoutOld, parentKind, parentId, destinationFolders(draft), moved)
    }

    private fun find(
        nodes: List<DbeWorkspaceTreeItem>,
        draft: Draft,
    ): DbeWorkspaceTreeItem? = findPath(nodes, draft)?.lastOrNull()

    /**
     * Returns the chain from a top-level node down to the match, or null. An item matches by kind
     * plus asset id, or, when its own asset id is blank, by the slash-joined node ids from the
     * top; folder a holding folder b matches assetId a/b.
     */
    private fun findPath(
        nodes: List<DbeWorkspaceTreeItem>,
        draft: Draft,
        parentPath: String = "",
    ): List<DbeWorkspaceTreeItem>? {
        for (item in nodes) {
            val path = listOf(parentPath, item.id()).filter(String::isNotBlank).joinToString("/")
            if (item.kind() == draft.kind && (
                    item.assetId() == draft.assetId ||
                        (item.assetId().isBlank() && path == draft.assetId)
                    )
            ) return listOf(item)
            findPath(item.children(), draft, path)?.let { return listOf(item) + it }
        }
        return null
    }

    /**
     * Puts leaf under a chain of containers shaped like ancestors. At each level it reuses a node
     * of the same kind and id or creates an empty one, and re-sorts the touched level by lowercase
     * label.
     */
    private fun mergeBranch(
        nodes: List<DbeWorkspaceTreeItem>,
        ancestors: List<DbeWorkspaceTreeItem>,
        leaf: DbeWorkspaceTreeItem,
    ): List<DbeWorkspaceTreeItem> {
        if (ancestors.isEmpty()) return (nodes + leaf).sortedBy { it.label().lowercase() }
        val ancestor = ancestors.first()
        val existing = nodes.firstOrNull { it.kind() == ancestor.kind() && it.id() == ancestor.id() }
        val container = existing ?: DbeWorkspaceTreeItem(
            ancestor.id(),
            ancestor.label(),
            emptyList(),
            ancestor.kind(),
            ancestor.assetId(),
        )
        val updated = DbeWorkspaceTreeItem(
            container.id(),
            container.label(),
            mergeBranch(container.children(), ancestors.drop(1), leaf),
            container.kind(),
            container.assetId(),
        )
        // === removes only the reused node, so a second node with the same kind and id stays
        // beside the updated one.
        return (nodes.filterNot { it === existing } + updated).sortedBy { it.label().lowercase() }
    }

    /**
     * Renames matching items where they stand, using findPath's matching rules. The node id and
     * asset id follow the destination. The label is the staged name, else the last id segment for
     * actions, else the old label. A renamed folder also retargets the asset ids of all its
     * descendants, and unchanged subtrees keep their instances.
     */
    private fun renameInPlace(
        nodes: List<DbeWorkspaceTreeItem>,
        draft: Draft,
        parentPath: String = "",
    ): List<DbeWorkspaceTreeItem> = nodes.map { item ->
        val path = listOf(parentPath, item.id()).filter(String::isNotBlank).joinToString("/")
        val match = item.kind() == draft.kind && (
            item.assetId() == draft.assetId || (item.assetId().isBlank() && path == draft.assetId)
            )
        if (match) {
            val destination = requireNotNull(draft.destinationAssetId)
            DbeWorkspaceTreeItem(
                if (draft.kind == DbeWorkspaceTreeItemKind.ACTION) "action:$destination" else destination.substringAfterLast('/'),
                draft.displayName ?: if (draft.kind == DbeWorkspaceTreeItemKind.ACTION) destination.substringAfterLast('/') else item.label(),
                item.children().map {
                    if (draft.kind == DbeWorkspaceTreeItemKind.FOLDER) {
                        retargetDescendant(it, draft.assetId, destination)
                    } else {
                        it
                    }
                },
                item.kind(),
                destination,
            )
        } else {
            val children = renameInPlace(item.children(), draft, path)
            if (children == item.children()) {
                item
            } else {
                DbeWorkspaceTreeItem(item.id(), item.label(), children, item.kind(), item.assetId())
            }
        }
    }

    /**
     * Applies retargetChildAssetId through a whole subtree, keeping node ids, labels and kinds.
     */
    private fun retargetDescendant(
        item: DbeWorkspaceTreeItem,
        source: String,
        target: String,
    ): DbeWorkspaceTreeItem = DbeWorkspaceTreeItem(
        item.id(),
        item.label(),
        item.children().map { retargetDescendant(it, source, target) },
        item.kind(),
        retargetChildAssetId(item.assetId(), source, target),
    )

    /**
     * Drops every item matching the draft by findPath's rules, at any depth. With cleanFolders, a
     * parent whose children were all removed here is dropped too, which can cascade upward; a
     * parent that was already empty stays.
     */
    private fun remove(
        nodes: List<DbeWorkspaceTreeItem>,
        draft: Draft,
        cleanFolders: Boolean,
        parentPath: String = "",
    ): List<DbeWorkspaceTreeItem> = nodes.mapNotNull { item ->
        val path = listOf(parentPath, item.id()).filter(String::isNotBlank).joinToString("/")
        if (item.kind() == draft.kind && (
                item.assetId() == draft.assetId || (item.assetId().isBlank() && path == draft.assetId)
                )
        ) return@mapNotNull null
        val children = remove(item.children(), draft, cleanFolders, path)
        if (cleanFolders && item.children().isNotEmpty() && children.isEmpty()) {
            null
        } else {
            if (children == item.children()) {
                item
            } else {
                DbeWorkspaceTreeItem(item.id(), item.label(), children, item.kind(), item.assetId())
            }
        }
    }

    /**
     * Finds each node of parentKind whose asset id is parentId, at any depth, and inserts value
     * under it through insertPath. If no such parent exists, the tree comes back without value.
     */
    private fun insert(
        nodes: List<DbeWorkspaceTreeItem>,
        parentKind: DbeWorkspaceTreeItemKind,
        parentId: String,
        folders: List<String>,
        value: DbeWorkspaceTreeItem,
    ): List<DbeWorkspaceTreeItem> = nodes.map { item ->
        val children = when {
            item.kind() == parentKind && item.assetId() == parentId -> insertPath(item.children(), folders, value)
            else -> insert(item.children(), parentKind, parentId, folders, value)
        }
        if (children == item.children()) {
            item
        } else {
            DbeWorkspaceTreeItem(item.id(), item.label(), children, item.kind(), item.assetId())
        }
    }

    /**
     * Walks or creates the folder chain named by folders, giving created folders the id as label
     * and a blank asset id. It then adds value at the end of the chain and sorts that level by
     * lowercase label.
     */
    private fun insertPath(
        nodes: List<DbeWorkspaceTreeItem>,
        folders: List<String>,
        value: DbeWorkspaceTreeItem,
    ): List<DbeWorkspaceTreeItem> {
        if (folders.isEmpty()) {
            return (nodes + value).sortedBy { it.label().lowercase() }
        }
        val folderId = folders.first()
        val existing = nodes.firstOrNull { it.kind() == DbeWorkspaceTreeItemKind.FOLDER && it.id() == folderId }
        val folder = existing ?: DbeWorkspaceTreeItem(folderId, folderId, emptyList(), DbeWorkspaceTreeItemKind.FOLDER, "")
        val updated = DbeWorkspaceTreeItem(
            folder.id(),
            folder.label(),
            insertPath(folder.children(), folders.drop(1), value),
            folder.kind(),
            folder.assetId(),
        )
        return (nodes.filterNot { it === existing } + updated).sortedBy { it.label().lowercase() }
    }

    /**
     * Only state trees get intermediate folders. The destination id is parsed as a
     * ResourceLocation, and the StateTreeIdRules.treeSegments result minus its first and last
     * entry names the folders; an unparsable id gives none.
     */
    private fun destinationFolders(draft: Draft): List<String> {
        if (draft.kind != DbeWorkspaceTreeItemKind.STATE_TREE) return emptyList()
        val id = ResourceLocation.tryParse(requireNotNull(draft.destinationAssetId)) ?: return emptyList()
        return StateTreeIdRules.treeSegments(id).drop(1).dropLast(1)
    }

    /**
     * Finds a name clash at any depth: same kind, an asset id other than exceptId, and labels
     * equal after trimming and ignoring case, so " Foo" clashes with foo.
     */
    private fun assetNameConflicts(
        kind: DbeWorkspaceTreeItemKind,
        exceptId: String?,
        name: String,
        items: List<DbeWorkspaceTreeItem>,
    ): Boolean = items.any { item ->
        (item.kind() == kind && item.assetId() != exceptId && item.label().trim().equals(name.trim(), ignoreCase = true)) ||
            assetNameConflicts(kind, exceptId, name, item.children())
    }

    /**
     * A PACK draft claims the id it renames to, and also its own id when it creates that pack or
     * renames it away. Other drafts of the same kind claim, in their destination pack or else
     * their own, the destination id and the id an existing asset is renamed to. A folder draft
     * with a destination id also claims state tree ids containing :state_trees/ followed by that
     * id and a slash.
     */
    private fun isPhysicalLocationMatch(
        draft: Draft,
        packId: String,
        kind: DbeWorkspaceTreeItemKind,
        assetId: String,
    ): Boolean {
        val destinationPackMatches = draft.kind == DbeWorkspaceTreeItemKind.PACK &&
            (
                draft.destinationAssetId == packId ||
                    (draft.packId == packId && (draft.createdPack || draft.destinationAssetId != null))
                )
        if (destinationPackMatches) return true
        return (
            draft.kind == kind &&
                (draft.destinationPackId ?: draft.packId) == packId &&
                (draft.destinationAssetId == assetId || draft.renamedExistingAssetId == assetId)
            ) || (
            kind == DbeWorkspaceTreeItemKind.STATE_TREE &&
                draft.kind == DbeWorkspaceTreeItemKind.FOLDER &&
                draft.packId == packId &&
                draft.destinationAssetId != null &&
                assetId.contains(":state_trees/${draft.destinationAssetId}/")
            )
    }

    /**
     * One staged edit. A null displayName on a plain draft is read as a deletion,
     * destinationAssetId marks a move or id rename, copiedAssetId marks a copy, and unloadPack
     * marks an unload committed separately. copy() shares the closures, and equals, used by remove
     * and the unload map, compares every field, the closures by reference.
     */
    private data class Draft(
        val packId: String,
        val kind: DbeWorkspaceTreeItemKind,
        val assetId: String,
        val displayName: String? = null,
        val payload: CustomPacketPayload? = null,
        val commit: (() -> Unit)? = null,
        val undo: (() -> Unit)? = null,
        val destinationAssetId: String? = null,
        val destinationParentId: String? = null,
        val destinationPackId: String? = null,
        val boardId: String? = null,
        val renamedExistingAssetId: String? = null,
        val copiedAssetId: String? = null,
        val commitOutsideTransaction: Boolean = false,
        val rollbackAfterCommit: (() -> Unit)? = null,
        val createdPack: Boolean = false,
        val unloadPack: ((String) -> Unit)? = null,
        val protectedPaths: List<Path>? = null,
    )
}
