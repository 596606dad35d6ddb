/*
 * Wraps the screen's openSelectedScope call as a no-argument callback.
 */
package cn.velvatec.ui.npc

internal class OpenSelectedScopeAction(private val receiver: NpcBindingEditorScreen) : () -> Unit {
    override operator fun invoke() {
        receiver.openSelectedScope()
    }
}
