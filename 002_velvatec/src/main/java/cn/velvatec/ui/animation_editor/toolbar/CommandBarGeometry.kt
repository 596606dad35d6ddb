/*
 * Bundles a title position with three optional Rect areas, each nullable.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.Rect

data class CommandBarGeometry(
    val titleX: Int,
    val titleY: Int,
    val moreRect: Rect?,
    val saveRect: Rect?,
    val nameRect: Rect?
)
