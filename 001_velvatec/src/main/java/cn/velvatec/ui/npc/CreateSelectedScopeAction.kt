/*
 * Wraps the screen's createSelectedScope call as a no-argument callback.
 */
package cn.velvatec.ui.npc

internal class CreateSelectedScopeAction(private val receiver: NpcBindingEditorScreen) : () -> Unit {
    override operator fun invoke() {
        receiver.createSelectedScope()
    }
}
