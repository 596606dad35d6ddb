/*
 * Function object that calls copySelectedState on the given editor screen.
 */
package cn.velvatec.ui.blueprint

private class CopySelectedStateAction(
    private val receiver: AnimationStateMachineEditorScreen
) : () -> Unit {
    override fun invoke() {
        receiver.copySelectedState()
    }
}
