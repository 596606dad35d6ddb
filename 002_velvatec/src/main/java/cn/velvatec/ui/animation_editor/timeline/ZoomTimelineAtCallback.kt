package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.Rect

/**
 * Function object that forwards a zoom request and returns the controller's result unchanged.
 */
internal class ZoomTimelineAtCallback(
    private val receiver: AnimationEditorTimelineInteractionController
) : (Rect, Double, Float) -> Boolean {
    override fun invoke(p1: Rect, p2: Double, p3: Float) =
        receiver.zoomTimelineAt(p1, p2, p3)
}
