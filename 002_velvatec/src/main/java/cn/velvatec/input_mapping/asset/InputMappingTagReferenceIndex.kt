/*
 * Scans every local pack for the given gameplay tags. For each pack it reads the input mapping
 * asset (official and draft) and the official action route asset. It returns readable labels for
 * each asset that references a target, plus one message for each read that failed. Tags are
 * compared after both sides pass through GameplayTagRegistry.resolve.
 */
package cn.velvatec.input_mapping.asset

import cn.velvatec.action.trigger.route.ActionRouteAsset
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.storage.input.InputMappingAssetStorage
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.trigger.ActionRouteAssetStorage
import net.minecraft.network.chat.Component

object InputMappingTagReferenceIndex {
    fun find(tagNames: Set<String>): InputMappingTagReferenceScan {
        val targets = tagNames
            .mapTo(LinkedHashSet(), GameplayTagRegistry::resolve)
        // An empty tag set returns an empty scan without reading any pack.
        if (targets.isEmpty()) return InputMappingTagReferenceScan()
        val usages = linkedSetOf<String>()
        val errors = mutableListOf<String>()
        LocalPackIndex.listPackIds().forEach { packId ->
            val assetStore = InputMappingAssetStorage(packId)
            // The kind label (official or draft) appears only in error messages. A successful
            // match gives the same usage text for both kinds.
            listOf(
                Component.translatableWithFallback("message.dbe_npc.editor.official", "正式").string to assetStore.readOfficial(),
                Component.translatableWithFallback("message.dbe_npc.editor.draft", "草稿").string to assetStore.readDraft(),
            ).forEach { (kind, result) ->
                result.fold(
                    onSuccess = { asset ->
                        val references = asset?.referencedTags().orEmpty()
                            .mapTo(LinkedHashSet(), GameplayTagRegistry::resolve)
                        if (references.any(targets::contains)) {
                            // usages is an insertion-ordered set, so a pack whose official and
                            // draft mappings both match is listed once.
                            usages += Component.translatableWithFallback("message.dbe_npc.editor.mapping_path", "%s/按键映射", packId).string
                        }
                    },
                    onFailure = { cause ->
                        errors += Component.translatableWithFallback("message.dbe_npc.editor.mapping_path_error", "%s/按键映射(%s)：%s", packId, kind, cause.message.orEmpty()).string
                    },
                )
            }
            // Only the official route asset is read; route drafts are not checked.
            ActionRouteAssetStorage(packId).readOfficial().fold(
                onSuccess = { asset: ActionRouteAsset? ->
                    val references = asset?.referencedTags().orEmpty()
                        .mapTo(LinkedHashSet(), GameplayTagRegistry::resolve)
                    if (references.any(targets::contains)) {
                        usages += Component.translatableWithFallback("message.dbe_npc.editor.route_path", "%s/Action 输入路由", packId).string
                    }
                },
                onFailure = { cause ->
                    errors += Component.translatableWithFallback("message.dbe_npc.editor.route_path_error", "%s/Action 输入路由：%s", packId, cause.message.orEmpty()).string
                },
            )
        }
        // Identical error messages are collapsed, keeping first-occurrence order.
        return InputMappingTagReferenceScan(usages = usages, errors = errors.distinct())
    }
}
