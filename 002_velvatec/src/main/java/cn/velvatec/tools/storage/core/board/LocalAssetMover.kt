/*
 * Resolves an old-to-new id mapping against the known ids, then stages the moves through stageMove
 * as one batch. ids and resolved are updated entry by entry, so later entries see earlier
 * decisions. Every staged move is logged in completed. Any failure rolls the logged moves back,
 * newest first, before rethrowing.
 */
package cn.velvatec.tools.storage.core.board

/** 原子执行本地 board 资产移动，并在失败时按相反顺序回滚。 */
object LocalAssetMover {
    fun move(
        mapping: Map<String, String>,
        existingIds: Set<String>,
        conflictChoice: LocalAssetMoveConflictChoice = LocalAssetMoveConflictChoice.SKIP,
        pendingMoveSource: (String) -> String? = { null },
        cancelPendingMove: (String) -> Unit = {},
        externalSources: Boolean = false,
        stageMove: (sourceRelative: String, destinationRelative: String, replaceExisting: Boolean) -> Unit,
        rollbackMove: (sourceRelative: String, destinationRelative: String) -> Unit = { _, _ -> },
    ): LocalAssetMoveResult {
        // Working set of occupied ids: targets are added and cancelled sources removed as each
        // entry resolves.
        val ids = existingIds.toMutableSet()
        val resolved = linkedMapOf<String, String>()
        val completed = mutableListOf<Pair<String, String>>()
        val replaceConflictingDestinations = linkedSetOf<String>()
        val cancelledPendingSources = linkedSetOf<String>()
        try {
            for ((oldId, requestedNewId) in mapping) {
                var newId = requestedNewId
                require(externalSources || oldId in ids) { "资产不存在：$oldId" }
                // An entry that matches a pending move's source and target cancels that pending
                // move instead of staging a new one, and it is filtered out of staging below.
                if (pendingMoveSource(oldId) == newId) {
                    cancelPendingMove(oldId)
                    cancelledPendingSources += oldId
                    resolved[oldId] = newId
                    ids -= oldId
                    ids += newId
                    continue
                }
                // Keeping the same id is not a conflict unless externalSources is set.
                if ((externalSources || oldId != newId) && newId in ids) {
                    when (conflictChoice) {
                        LocalAssetMoveConflictChoice.RENAME_MOVED -> newId = freeId(newId, ids + resolved.values)
                        LocalAssetMoveConflictChoice.RENAME_EXISTING -> {
                            val occupiedId = newId
                            val destination = freeId(occupiedId, ids + resolved.values - occupiedId)
                            // The occupant is moved aside at once, before any requested move, so
                            // on failure its rename is undone after theirs.
                            stageMove(occupiedId, destination, false)
                            completed += occupiedId to destination
                            ids -= occupiedId
                            ids += destination
                            replaceConflictingDestinations += occupiedId
                        }
                        LocalAssetMoveConflictChoice.SKIP -> throw LocalAssetMoveConflictException(
                            oldId, newId,
                        )
                    }
                }
                // Rejects a target already claimed by an earlier entry in this mapping.
                require(newId !in resolved.values) { "目标资产重名：$newId" }
                resolved[oldId] = newId
                ids += newId
            }
            resolved
                .filter { (oldId, newId) -> oldId != newId && oldId !in cancelledPendingSources }
                .forEach { (oldId, newId) ->
                    stageMove(oldId, newId, newId in replaceConflictingDestinations)
                    completed += oldId to newId
                }
        } catch (failure: Throwable) {
            // Rollback errors are attached as suppressed so the original failure is still the one
            // thrown.
            completed.asReversed().forEach { (sourceId, destinationId) ->
                try {
                    rollbackMove(sourceId, destinationId)
                } catch (rollbackFailure: Throwable) {
                    failure.addSuppressed(rollbackFailure)
                }
            }
            throw failure
        }
        return LocalAssetMoveResult(resolved, completed)
    }

    /**
     * Tries _copy, then _copy_2, _copy_3 and so on, keeping a trailing .animation.json last:
     * idle.animation.json with idle_copy.animation.json taken gives idle_copy_2.animation.json.
     */
    private fun freeId(base: String, existing: Set<String>): String {
        val animationSuffix = ".animation.json"
        val stem = base.removeSuffix(animationSuffix)
        val suffix = if (base.endsWith(animationSuffix)) animationSuffix else ""
        var candidate = "${stem}_copy$suffix"
        var index = 2
        while (candidate in existing) candidate = "${stem}_copy_${index++}$suffix"
        return candidate
    }
}
