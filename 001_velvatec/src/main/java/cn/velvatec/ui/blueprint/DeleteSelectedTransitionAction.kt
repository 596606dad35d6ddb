/*
 * Function object that calls deleteSelectedTransition on the given editor screen; an invalid
 * selection makes it a no-op.
 */
package cn.velvatec.ui.blueprint

private class DeleteSelectedTransitionAction(
    private val receiver: AnimationStateMachineEditorScreen
) : () -> Unit {
    override fun invoke() {
        receiver.deleteSelectedTransition()
    }
}
