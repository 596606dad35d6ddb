/*
 * Adapts handleTypedShortcut to a three-Int function; arguments pass through in order, so the
 * first must be the key code.
 */
package cn.velvatec.ui.blueprint

private class HandleTypedShortcutFunction(
    private val receiver: AnimationStateMachineEditorScreen
) : (Int, Int, Int) -> Boolean {
    override fun invoke(scanCode: Int, action: Int, modifiers: Int): Boolean {
        return receiver.handleTypedShortcut(scanCode, action, modifiers)
    }
}
