/*
 * Function object that calls detachTypedCanvas on the given editor screen.
 */
package cn.velvatec.ui.blueprint

private class DetachTypedCanvasAction(
    private val receiver: AnimationStateMachineEditorScreen
) : () -> Unit {
    override fun invoke() {
        receiver.detachTypedCanvas()
    }
}
