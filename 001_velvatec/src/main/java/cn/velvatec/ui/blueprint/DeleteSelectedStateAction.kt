/*
 * Function object that calls deleteSelectedState on the given editor screen.
 */
package cn.velvatec.ui.blueprint

private class DeleteSelectedStateAction(
    private val receiver: AnimationStateMachineEditorScreen
) : () -> Unit {
    override fun invoke() {
        receiver.deleteSelectedState()
    }
}
