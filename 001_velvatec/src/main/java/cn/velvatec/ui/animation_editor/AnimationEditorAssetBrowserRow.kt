package cn.velvatec.ui.animation_editor

/**
 * Rows of the asset browser list: a source group header, an animation in an open group, or a
 * reaction table.
 */
internal sealed interface AnimationEditorAssetBrowserRow {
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
