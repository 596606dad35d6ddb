/*
 * Applies an action rename to the route assets of every listed pack in turn and returns the ids of
 * the packs that changed. If any pack fails, the packs already rewritten are renamed back in
 * reverse order, and then the error is rethrown.
 */
package cn.velvatec.tools.storage.trigger

import cn.velvatec.tools.storage.pack.LocalPackIndex

object ActionRouteReferenceRewriter {
    fun rewrite(
        targetPack: String,
        sourceAction: String,
        destinationAction: String,
    ): Result<Set<String>> = runCatching {
        val changedPacks = linkedSetOf<String>()
        runCatching {
            LocalPackIndex.listPackIds().ifEmpty { listOf("default") }.forEach { packId ->
                val changed = ActionRouteAssetStorage(packId)
                    .rewriteActionReference(targetPack, sourceAction, destinationAction)
                    .getOrThrow()
                if (changed > 0) {
                    changedPacks += packId
                }
            }
        }.onFailure { error ->
            // 逆序把已改写的包改回旧名
            changedPacks.reversed().forEach { packId ->
                val rollbackChanged = ActionRouteAssetStorage(packId)
                    .rewriteActionReference(targetPack, destinationAction, sourceAction)
                    .getOrThrow()
                // Each rolled-back pack had at least one match on the way forward, so finding none
                // on the way back is treated as a failure.
                check(rollbackChanged > 0) { "Action 输入路由改名回滚失败" }
            }
            throw error
        }
        changedPacks
    }
}
