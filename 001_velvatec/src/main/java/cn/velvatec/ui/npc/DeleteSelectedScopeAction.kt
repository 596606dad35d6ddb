/*
 * Wraps the screen's deleteSelectedScope call as a no-argument callback.
 */
package cn.velvatec.ui.npc

internal class DeleteSelectedScopeAction(private val receiver: NpcBindingEditorScreen) : () -> Unit {
    override operator fun invoke() {
        receiver.deleteSelectedScope()
    }
}
