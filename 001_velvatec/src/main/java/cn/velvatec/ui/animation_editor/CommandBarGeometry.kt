/*
 * Title position plus optional rectangles for the more, save and name controls.
 */
package cn.velvatec.ui.animation_editor

internal data class CommandBarGeometry(
    val titleX: Int,
    val titleY: Int,
    val moreRect: Rect?,
    val saveRect: Rect?,
    val nameRect: Rect?,
)
