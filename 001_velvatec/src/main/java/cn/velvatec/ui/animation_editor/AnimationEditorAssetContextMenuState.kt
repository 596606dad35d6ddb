package cn.velvatec.ui.animation_editor

/**
 * The asset browser's context menu state: whether an asset is selected and is the one being edited,
 * whether deleting is offered, and the name and path the copy entry uses.
 */
internal data class AnimationEditorAssetContextMenuState(
    val hasSelection: Boolean,
    val currentAsset: Boolean,
    val canDelete: Boolean,
    val assetName: String?,
    val copyPath: String,
)
