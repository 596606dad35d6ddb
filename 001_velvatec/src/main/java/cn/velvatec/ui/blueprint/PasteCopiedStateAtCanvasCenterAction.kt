/*
 * Function object that pastes the copied state through pasteCopiedStateAtCanvasCenter on the
 * editor screen.
 */
package cn.velvatec.ui.blueprint

private class PasteCopiedStateAtCanvasCenterAction(
    private val receiver: AnimationStateMachineEditorScreen
) : () -> Unit {
    override fun invoke() {
        receiver.pasteCopiedStateAtCanvasCenter()
    }
}
