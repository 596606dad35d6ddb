/*
 * Holds a curve row's name width and its controls' x position.
 */
package cn.velvatec.ui.animation_editor
data class CurveRowControlsGeometry(
    val nameWidth: Int,
    val controlsX: Int,
)
