/*
 * Holds the five rectangles that lay out one curve lane.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.Rect

data class CurveLaneGeometry(
    val bounds: Rect,
    val graph: Rect,
    val scrub: Rect,
    val track: Rect,
    val range: Rect,
)
