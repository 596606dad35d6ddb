/*
 * Adapts refreshTypedView to a function taking the view, so the inspector can be rebuilt on
 * demand.
 */
package cn.velvatec.ui.blueprint

private class RefreshStateMachineTypedViewFunction(
    private val receiver: AnimationStateMachineEditorScreen
) : (SparkStateMachineEditorView) -> Unit {
    override fun invoke(view: SparkStateMachineEditorView) {
        receiver.refreshTypedView(view)
    }
}
