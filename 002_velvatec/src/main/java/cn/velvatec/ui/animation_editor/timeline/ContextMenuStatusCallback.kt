/*
 * Wraps a timeline Host as a String callback that forwards each message to showStatus.
 */
package cn.velvatec.ui.animation_editor
internal class ContextMenuStatusCallback(
    private val receiver: AnimationEditorTimelineComponent.Host
) : (String) -> Unit {
    override fun invoke(message: String) {
        receiver.showStatus(message)
    }
}
