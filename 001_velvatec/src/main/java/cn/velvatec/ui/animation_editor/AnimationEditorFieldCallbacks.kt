/*
 * Bundles five search-text change handlers, one per search field; each takes the new query string
 * and returns nothing.
 */
package cn.velvatec.ui.animation_editor

internal data class AnimationEditorFieldCallbacks(
    val assetSearchChanged: (String) -> Unit,
    val notifyNameSearchChanged: (String) -> Unit,
    val curveSearchChanged: (String) -> Unit,
    val timelineSearchChanged: (String) -> Unit,
    val skeletonSearchChanged: (String) -> Unit,
)
