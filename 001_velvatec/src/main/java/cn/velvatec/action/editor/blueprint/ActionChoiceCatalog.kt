/*
 * Builds the list of pack and action choices from each local pack's official action ids, sorted by
 * action id and then by pack id; any failure comes back inside the Result.
 */
package cn.velvatec.action.editor.blueprint

import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.tools.storage.pack.LocalPackIndex

object ActionChoiceCatalog {
    fun entries(): Result<List<ActionChoice>> = runCatching {
        // With no local packs, only the pack id "default" is scanned.
        val packIds = LocalPackIndex.listPackIds().ifEmpty { listOf("default") }

        packIds.flatMap { packId ->
            val storage = ActionAssetStorage(packId = packId)
            storage.listOfficialIds().map { actionId ->
                ActionChoice(packId = packId, actionId = actionId)
            }
        }.sortedWith(compareBy({ it.actionId }, { it.packId }))
    }
}
