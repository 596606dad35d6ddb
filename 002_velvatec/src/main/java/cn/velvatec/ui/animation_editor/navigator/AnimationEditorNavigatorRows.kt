/*
 * Builds the flat, display-ordered row lists for the animation editor's navigator panels: the
 * action browser, the asset browser and the bone tree. Each public function takes a document or
 * item list plus a set of collapsed keys. Header rows carry a child count and an expanded flag,
 * and are followed by their children only when open. While an asset search is active, groups
 * ignore collapsing. Both bone functions share one private builder that either filters by query,
 * keeping ancestors, or hides descendants of collapsed bones.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.action.authoring.ActionCategoryDefinition
import cn.velvatec.action.editor.animation.AnimationEditorActionItem
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.ui.animation_editor.AnimationEditorAsset
import cn.velvatec.ui.animation_editor.AnimationEditorDocument
import cn.velvatec.ui.animation_editor.aeText
import cn.velvatec.ui.animation_editor.animationSourceDisplayName
import cn.velvatec.ui.animation_editor.displayAnimationName

internal object AnimationEditorNavigatorRows {
    fun actions(
        items: List<AnimationEditorActionItem>,
        categories: List<ActionCategoryDefinition>,
        collapsedCategories: Set<String>
    ): List<AnimationEditorActionBrowserRow> {
        // If two items share an id, associateBy keeps the last one.
        val itemsById = items.associateBy { it.id }
        // Besides deduplicating across categories, this set later identifies the uncategorized
        // actions that get prepended.
        val usedIds = mutableSetOf<String>()
        val rows = mutableListOf<AnimationEditorActionBrowserRow>()
        categories.forEach { category ->
            // An action only appears under the first category that lists it.
            val entries = category.actions.mapNotNull { itemsById[it] }.filter { usedIds.add(it.id) }
            // A category is dropped only when it lists ids but none resolve to a new item, so a
            // category with an empty action list still gets a header showing 0.
            if (entries.isEmpty() && category.actions.isNotEmpty()) return@forEach
            val collapsed = category.id in collapsedCategories
            // The count is entries.size even when collapsed, so a closed header still shows how
            // many actions it hides.
            rows += AnimationEditorActionBrowserRow.Category(
                category.id,
                category.displayName,
                entries.size,
                !collapsed
            )
            if (!collapsed) entries.forEach { rows += AnimationEditorActionBrowserRow.Action(it, true) }
        }
        // Actions without a category are listed ahead of all categories.
        rows.addAll(0, items.filterNot { it.id in usedIds }.map { AnimationEditorActionBrowserRow.Action(it) })
        return rows
    }

    fun assets(
        document: AnimationEditorDocument,
        collapsedGroups: Set<String>
    ): List<AnimationEditorAssetBrowserRow> {
        // While a query is set, every group is forced open so that matches are never hidden by an
        // earlier collapse.
        val searching = document.assetSearchQuery.isNotBlank()
        // Groups are ordered by their display label, not the raw key, so the unknown and duplicate
        // groups sort by their localized text.
        val rows: MutableList<AnimationEditorAssetBrowserRow> = document.getFilteredAssets().groupBy { asset -> sourceGroupKey(asset) }
            .entries
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { displaySourceName(it.key) })
            .flatMap { (key, assets) ->
                val collapsed = !searching && key in collapsedGroups
                // The header label uses the first asset's pack name when it is not blank: a pack
                // "Core" gives "[Core] " followed by the source name, otherwise just the source
                // name.
                listOf(
                    AnimationEditorAssetBrowserRow.SourceGroup(
                        key,
                        assets.firstOrNull()?.animationName
                            ?.let(AnimationAssetReference::packDisplayName)
                            ?.takeIf(String::isNotBlank)
                            ?.let { packName -> "[$packName] ${displaySourceName(key)}" }
                            ?: displaySourceName(key),
                        assets.size,
                        !collapsed
                    )
                ) + if (collapsed) {
                    emptyList()
                } else {
                    // Animations inside an open group are sorted case-insensitively by their
                    // display name.
                    assets.sortedBy { it.displayAnimationName().lowercase() }
                        .map(AnimationEditorAssetBrowserRow::Animation)
                }
            }
            .toMutableList()

        // Reaction tables always form one trailing group after all source groups, outside the sort
        // above.
        val tableIds = document.getFilteredReactionTableIds()
        if (tableIds.isNotEmpty()) {
            val key = REACTION_TABLE_SOURCE_GROUP_KEY
            val collapsed = !searching && key in collapsedGroups
            rows += AnimationEditorAssetBrowserRow.SourceGroup(
                key,
                aeText("reaction_table.title"),
                tableIds.size,
                !collapsed
            )
            if (!collapsed) {
                tableIds.sortedWith(String.CASE_INSENSITIVE_ORDER).forEach { tableId ->
                    rows += AnimationEditorAssetBrowserRow.ReactionTable(
                        tableId,
                        document.reactionTableDisplayName(tableId)
                    )
                }
            }
        }
        return rows
    }

    fun bones(document: AnimationEditorDocument, collapsedBones: Set<String>): List<AnimationEditorBoneBrowserRow> {
        return boneRows(document, collapsedBones, document.skeletonSearchQuery)
    }

    fun allBones(document: AnimationEditorDocument): List<AnimationEditorBoneBrowserRow> {
        return boneRows(document, emptySet(), "")
    }

    private fun boneRows(
        document: AnimationEditorDocument,
        collapsedBones: Set<String>,
        query: String
    ): List<AnimationEditorBoneBrowserRow> {
        val bones = document.bones
        val parents = document.boneParents()
        // Maps each parent to its child names, with roots grouped under a null key; it is only
        // used to decide whether a row has children.
        val children = parents.entries.groupBy({ it.value }, { it.key })
        val filtering = query.isNotBlank()
        val visible = if (filtering) {
            // Matching bones are shown together with their whole ancestor chain.
            val keep = linkedSetOf<String>()
            bones.filter { it.contains(query, ignoreCase = true) }.forEach { match ->
                var current: String? = match
                // keep.add returns false once a bone is already recorded, so the climb stops where
                // another match's chain already reached.
                while (current != null && keep.add(current)) current = parents[current]
            }
            // Filtering the full list keeps the document's bone order rather than the order in
            // which matches were found.
            bones.filter { it in keep }
        } else {
            // A collapsed bone stays visible itself; only bones below it are hidden.
            bones.filterNot { hasCollapsedAncestor(it, parents, collapsedBones) }
        }
        // Depth is recomputed per row, and rows always report expanded while a filter is active.
        return visible.map { name ->
            AnimationEditorBoneBrowserRow(
                name,
                boneDepth(name, parents),
                children[name].orEmpty().isNotEmpty(),
                filtering || name !in collapsedBones
            )
        }
    }

    /**
     * A single source is keyed as "modelIndex|path" with backslashes turned into slashes, so model
     * 0 with "a\b.fbx" gives "0|a/b.fbx", and the same file under two models forms two groups.
     */
    private fun sourceGroupKey(asset: AnimationEditorAsset): String = when {
        asset.sourceFiles.isEmpty() -> UNKNOWN_SOURCE_GROUP_KEY
        asset.sourceFiles.size > 1 -> DUPLICATE_SOURCE_GROUP_KEY
        else -> "${asset.modelIndex}|${asset.sourceFiles.first().replace('\\', '/')}"
    }

    private fun displaySourceName(key: String): String = when (key) {
        UNKNOWN_SOURCE_GROUP_KEY -> aeText("navigator.animation_source.unknown")
        DUPLICATE_SOURCE_GROUP_KEY -> aeText("navigator.animation_source.duplicate")
        else -> animationSourceDisplayName(key.substringAfter('|'))
    }

    private fun hasCollapsedAncestor(
        bone: String,
        parents: Map<String, String?>,
        collapsedBones: Set<String>
    ): Boolean {
        var parent = parents[bone]
        while (parent != null) {
            if (parent in collapsedBones) return true
            parent = parents[parent]
        }
        return false
    }

    // Depth is capped at 64 so a cyclic parent map cannot loop forever.
    private fun boneDepth(bone: String, parents: Map<String, String?>): Int {
        var depth = 0
        var parent = parents[bone]
        while (parent != null && depth < 64) {
            depth++
            parent = parents[parent]
        }
        return depth
    }

    /**
     * These keys start with a NUL character, while real keys start with a model index, so the two
     * kinds cannot collide.
     */
    private const val UNKNOWN_SOURCE_GROUP_KEY = "\u0000unknown"
    private const val DUPLICATE_SOURCE_GROUP_KEY = "\u0000duplicate"
    private const val REACTION_TABLE_SOURCE_GROUP_KEY = "\u0000reaction_tables"
}

/**
 * Rows of the asset browser list: a source group header, an animation in an open group, or a
 * reaction table.
 */
internal sealed interface AnimationEditorAssetBrowserRow {
    /**
     * animationCount also carries the number of reaction tables for the reaction table group.
     */
    data class SourceGroup(
        val key: String,
        val label: String,
        val animationCount: Int,
        val expanded: Boolean,
    ) : AnimationEditorAssetBrowserRow

    data class Animation(val asset: AnimationEditorAsset) : AnimationEditorAssetBrowserRow

    data class ReactionTable(
        val tableId: String,
        val displayName: String,
    ) : AnimationEditorAssetBrowserRow
}
