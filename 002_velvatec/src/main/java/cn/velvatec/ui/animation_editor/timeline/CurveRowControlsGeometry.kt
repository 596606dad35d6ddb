package cn.velvatec.ui.animation_editor.timeline

/**
 * Horizontal layout values for a curve row's name and controls.
 */
data class CurveRowControlsGeometry(
    val nameWidth: Int,
    val controlsX: Int,
)
