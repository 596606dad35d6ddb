/*
 * Carries the scroll offset of each navigator list back from rendering.
 */
package cn.velvatec.ui.animation_editor

internal data class AnimationEditorNavigatorRenderResult(
    val skeletonScroll: Int,
    val assetScroll: Int,
    val actionScroll: Int,
    val notifyNameScroll: Int,
    val curveScroll: Int,
)
