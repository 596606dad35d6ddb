/*
 * Searches every action in every local pack, official and draft copies alike, for tag rules or
 * input windows that reference any given tag, collecting matching pack/action ids and read errors
 * into an ActionTagReferenceScan.
 */
package cn.velvatec.action.tag

import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.input.ActionInputWindowParameters
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.storage.pack.LocalPackIndex

object ActionTagReferenceIndex {
    fun find(tagNames: Set<String>): ActionTagReferenceScan {
        // Targets and referenced tags both go through the same resolve, so matching compares
        // resolved forms.
        val targets = tagNames.mapTo(linkedSetOf(), GameplayTagRegistry::resolve)
        // No targets yields an empty scan, which reports safe.
        if (targets.isEmpty()) return ActionTagReferenceScan()
        val hits = linkedSetOf<String>()
        val errors = mutableListOf<String>()
        LocalPackIndex.listPackIds().forEach { packId ->
            val storage = ActionAssetStorage(packId)
            // A null asset adds no tags, and a hit in both copies is listed once because hits is a
            // set.
            storage.listIds().forEach { actionId ->
                listOf(
                    "正式" to storage.readOfficial(actionId),
                    "草稿" to storage.readDraft(actionId),
                ).forEach { (source, result) ->
                    result.fold(
                        onSuccess = { asset ->
                            val referenced = (
                                asset?.tagRules?.referencedTags().orEmpty() +
                                    asset?.windows?.let(ActionInputWindowParameters::referencedTags).orEmpty()
                                ).mapTo(mutableSetOf(), GameplayTagRegistry::resolve)
                            if (referenced.any(targets::contains)) hits += "$packId/$actionId"
                        },
                        onFailure = { error ->
                            errors += "$packId/$actionId($source)：${error.message.orEmpty()}"
                        },
                    )
                }
            }
        }
        // Duplicate error texts are dropped, keeping first-appearance order.
        return ActionTagReferenceScan(hits, errors.distinct())
    }
}
