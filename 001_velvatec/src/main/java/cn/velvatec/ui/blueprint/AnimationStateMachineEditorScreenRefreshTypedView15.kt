package cn.velvatec.ui.blueprint

/**
 * Adapts copying the selected state to a no-argument action callback.
 */
private class AnimationStateMachineEditorScreenRefreshTypedView15(
    private val receiver: AnimationStateMachineEditorScreen
) : () -> Unit {
    override fun invoke() {
        receiver.copySelectedState()
    }
}
