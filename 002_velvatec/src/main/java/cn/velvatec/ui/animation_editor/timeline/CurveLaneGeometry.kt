package cn.velvatec.ui.animation_editor.timeline

import cn.velvatec.ui.animation_editor.shared.Rect

/**
 * Rectangles making up one curve lane, grouped so they are computed together.
 */
data class CurveLaneGeometry(
    val bounds: Rect,
    val graph: Rect,
    val scrub: Rect,
    val track: Rect,
    val range: Rect,
)
