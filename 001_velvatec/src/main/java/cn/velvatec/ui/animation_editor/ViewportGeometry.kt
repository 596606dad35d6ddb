package cn.velvatec.ui.animation_editor

/** The viewport's areas, as AnimationEditorViewportLayout.compute splits them. */
data class ViewportGeometry(
    val viewportRect: Rect,
    val contentRect: Rect,
    val toolbarRect: Rect,
    val stageRect: Rect,
    val lightPadRect: Rect?,
    val scrubGaugeRect: Rect?,
)
