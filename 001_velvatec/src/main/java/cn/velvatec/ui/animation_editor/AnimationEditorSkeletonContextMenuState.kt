/*
 * Holds the bone a skeleton context menu targets and the visible bone count.
 */
package cn.velvatec.ui.animation_editor

internal data class AnimationEditorSkeletonContextMenuState(
    val bone: String,
    val visibleBoneCount: Int,
)
