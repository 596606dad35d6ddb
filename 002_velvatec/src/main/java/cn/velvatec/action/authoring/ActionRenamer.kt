/*
 * Renames an action inside one pack and updates everything that refers to it. The destination ID
 * is checked first; then, inside a single pack mutation, the stored action is renamed and
 * committed and references to the old ID are rewritten across graphs and route packs. If the
 * mutation fails after the reference rewrite has returned, those rewrites are rolled back before
 * the error is rethrown. After success it can notify refresh listeners for each changed board, and
 * it reloads the route runtime when route packs changed. Every failure comes back as a failed
 * Result.
 */
package cn.velvatec.action.authoring

import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.route.ActionRouteRuntime
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tools.storage.core.sync.LocalStorageAction
import cn.velvatec.tools.storage.core.sync.LocalStorageResult
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackRoots
import net.minecraft.resources.ResourceLocation

object ActionRenamer {
    data class Outcome(
        val sourceId: String,
        val destinationId: String,
        val changedGraphs: Set<ResourceLocation>,
        val changedRoutePacks: Set<String> = emptySet()
    )

    fun rename(
        packId: String,
        sourceId: String,
        destinationId: String,
        notifyRefresh: Boolean = true
    ): Result<Outcome> = runCatching {
        val safePackId = LocalPackRoots.safePackId(packId)
        /**
         * Only the destination is trimmed, so " slash " becomes "slash", while sourceId is used
         * exactly as given.
         */
        val nextId = destinationId.trim()
        require(nextId.isNotBlank()) { "Action ID is blank." }
        val storage = ActionAssetStorage(safePackId)
        /**
         * Renaming an action to its own ID passes even though that ID is listed; any other
         * existing ID is rejected.
         */
        require(sourceId == nextId || nextId !in storage.listIds()) {
            "Action ID already exists: $nextId"
        }
        /**
         * This is assigned only after rewrite returns, so if the rename or the rewrite throws,
         * there is nothing to roll back.
         */
        var references: ActionReferenceUpdates.Changes? = null
        try {
            LocalPackAccess.mutate(safePackId) {
                val result: LocalStorageResult = storage.renameAndCommit(sourceId, nextId).getOrThrow()
                require(result.ok) { result.message.ifBlank { "Action rename failed." } }
                references = ActionReferenceUpdates.rewrite(safePackId, mapOf(sourceId to nextId))
            }
        } catch (error: Throwable) {
            // A failed rollback is attached to the original error as suppressed, so it does not
            // hide that error.
            runCatching { references?.rollback(safePackId) }.exceptionOrNull()?.let(error::addSuppressed)
            throw error
        }
        val changedGraphs = references?.graphs.orEmpty()
        val changedRoutePacks = references?.routePacks.orEmpty()
        if (notifyRefresh) {
            // The graph board gets one notification with the extra "graph" argument, which is why
            // it is filtered out of the loop below.
            if (changedGraphs.isNotEmpty()) {
                LocalStorageRefreshCenter.notifyBoardChange(
                    LocalStorageBoard.ANIMATION_GRAPH,
                    "",
                    LocalStorageAction.RENAME,
                    "action_id_renamed",
                    "graph"
                )
            }
            references?.changedBoards.orEmpty()
                .filter { it != LocalStorageBoard.ANIMATION_GRAPH }
                .forEach { board ->
                    LocalStorageRefreshCenter.notifyBoardChange(
                        board,
                        "",
                        LocalStorageAction.RENAME,
                        "action_id_renamed"
                    )
                }
        }
        if (changedRoutePacks.isNotEmpty()) {
            // Reload failures are ignored, so the rename still reports success.
            runCatching { ActionRouteRuntime.reload() }
        }
        Outcome(sourceId, nextId, changedGraphs, changedRoutePacks)
    }
}
