/*
 * Wraps a curve lane session as a no-argument callback that calls openLane.
 */
package cn.velvatec.ui.animation_editor
internal class OpenLaneCallback(
    private val receiver: AnimationEditorTypedCurveLaneSession
) : () -> Unit {
    override fun invoke() {
        receiver.openLane()
    }
}
