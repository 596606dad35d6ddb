/*
 * Wraps an interaction controller as a function value whose Boolean is whatever zoomTimelineAt
 * returns for the area, mouse x and scale.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.Rect

internal class ZoomTimelineAtCallback(
    private val receiver: AnimationEditorTimelineInteractionController
) : (Rect, Double, Float) -> Boolean {
    override fun invoke(trackArea: Rect, mouseX: Double, scale: Float) =
        receiver.zoomTimelineAt(trackArea, mouseX, scale)
}
