/*
 * Scans the committed route asset of every listed pack for routes that point at a given action,
 * optionally narrowed to one starting section. When no packs are listed, it scans only the pack
 * named "default". Hits come back as packId/routeId strings and unreadable packs as error lines,
 * and both lists are deduplicated in an ActionRouteReferenceScan.
 */
package cn.velvatec.tools.storage.trigger

import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.trigger.route.ActionRouteBinding
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackRoots

object ActionRouteReferenceIndex {
    fun findAction(targetPack: String, targetAction: String): ActionRouteReferenceScan {
        return find(targetPack = targetPack, targetAction = targetAction) { true }
    }

    fun findSection(
        targetPack: String,
        targetAction: String,
        sectionName: String,
    ): ActionRouteReferenceScan {
        val normalizedSectionName = ActionSectionMarkers.normalizeName(sectionName)
        // A section name that normalizes to empty matches nothing, so an empty scan is returned
        // without reading any pack.
        if (normalizedSectionName.isEmpty()) return ActionRouteReferenceScan()
        return find(targetPack = targetPack, targetAction = targetAction) { route ->
            ActionSectionMarkers.normalizeName(route.startingSection) == normalizedSectionName
        }
    }

    private fun find(
        targetPack: String,
        targetAction: String,
        routeFilter: (ActionRouteBinding) -> Boolean,
    ): ActionRouteReferenceScan {
        val safeTargetPack = LocalPackRoots.safePackId(targetPack)
        val safeTargetAction = targetAction.trim()
        // A blank action name also gives an empty scan straight away.
        if (safeTargetAction.isEmpty()) return ActionRouteReferenceScan()
        val usages = mutableListOf<String>()
        val errors = mutableListOf<String>()
        // When a pack fails to read or decode, it is recorded as an error and the scan goes on
        // with the next pack.
        LocalPackIndex.listPackIds().ifEmpty { listOf("default") }.forEach { packId ->
            ActionRouteAssetStorage(packId).readOfficial().fold(
                onSuccess = { asset ->
                    asset?.routes.orEmpty()
                        .filter { route ->
                            route.targetPack == safeTargetPack &&
                                route.targetAction == safeTargetAction &&
                                routeFilter(route)
                        }
                        .mapTo(usages) { route -> "$packId/${route.id}" }
                },
                onFailure = { error ->
                    errors += "$packId：${error.message.orEmpty()}"
                },
            )
        }
        return ActionRouteReferenceScan(
            usages = usages.distinct(),
            errors = errors.distinct(),
        )
    }
}
