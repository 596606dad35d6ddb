/*
 * Renames an action asset within one pack, then rewrites references to the old ID in action routes
 * and animation graphs. The storage rename is committed first. If the route or graph rewrite
 * throws, any route change is reversed and the storage rename is undone before the error is
 * rethrown. On success it can notify the refresh center once per changed graph, and it reloads the
 * route runtime when any route pack changed. Every failure is returned inside the Result rather
 * than thrown.
 */
package cn.velvatec.action.authoring

import cn.velvatec.action.integration.animation_graph.AnimationGraphActionReferenceRewriter
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.route.ActionRouteRuntime
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tools.storage.core.sync.LocalStorageAction
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.trigger.ActionRouteReferenceRewriter
import net.minecraft.resources.ResourceLocation

internal object ActionRenamer {
    data class Outcome(
        val sourceId: String,
        val destinationId: String,
        val changedGraphs: Set<ResourceLocation>,
        val changedRoutePacks: Set<String> = emptySet(),
    )

    fun rename(
        packId: String,
        sourceId: String,
        destinationId: String,
        notifyRefresh: Boolean = true,
    ): Result<Outcome> = runCatching {
        val safePackId = LocalPackRoots.safePackId(packId)
        /**
         * Only the destination is trimmed; sourceId is used exactly as given when looking up the
         * stored asset.
         */
        val nextId = destinationId.trim()
        require(nextId.isNotBlank()) { "Action ID is blank." }
        val storage = ActionAssetStorage(safePackId)
        /**
         * A rename to the same ID skips the duplicate check, so "idle" to " idle " trims to "idle"
         * and is allowed.
         */
        require(sourceId == nextId || nextId !in storage.listIds()) { "Action ID already exists: $nextId" }
        val result = storage.renameAndCommit(sourceId, nextId).getOrThrow()
        require(result.ok) { result.message.ifBlank { "Action rename failed." } }
        /**
         * Declared outside the try so the catch can tell whether the route rewrite had already
         * changed any pack and needs reversing.
         */
        var changedRoutePacks = emptySet<String>()
        /**
         * The graph rewriter's return value becomes the try's value, so changedGraphs lists the
         * graphs that now reference nextId.
         */
        val changedGraphs = try {
            changedRoutePacks = ActionRouteReferenceRewriter.rewrite(safePackId, sourceId, nextId).getOrThrow()
            AnimationGraphActionReferenceRewriter.rewrite(safePackId, sourceId, nextId)
        } catch (throwable: Throwable) {
            // Undo the route rewrite and the storage rename before rethrowing.
            if (changedRoutePacks.isNotEmpty()) ActionRouteReferenceRewriter.rewrite(safePackId, nextId, sourceId).getOrThrow()
            // If the rollback itself reports failure, check throws an IllegalStateException, and
            // that replaces the original error.
            val rollback = storage.renameAndCommit(nextId, sourceId).getOrThrow()
            check(rollback.ok) { "Action rename rollback failed." }
            throw throwable
        }
        /**
         * Callers can pass false to skip per-graph board notifications; the route reload below
         * runs regardless.
         */
        if (notifyRefresh) {
            changedGraphs.forEach { graphId ->
                LocalStorageRefreshCenter.notifyBoardChange(
                    LocalStorageBoard.ANIMATION_GRAPH,
                    graphId.toString(),
                    LocalStorageAction.RENAME,
                    reason = "action_id_renamed",
                    sourcePack = "graph",
                )
            }
        }
        if (changedRoutePacks.isNotEmpty()) {
            // A failing reload is swallowed here, so the rename still reports success.
            runCatching { ActionRouteRuntime.reload() }
        }
        Outcome(sourceId, nextId, changedGraphs, changedRoutePacks)
    }
}
