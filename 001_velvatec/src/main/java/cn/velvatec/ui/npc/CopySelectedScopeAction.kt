/*
 * Wraps the screen's copySelectedScope call as a no-argument callback.
 */
package cn.velvatec.ui.npc

internal class CopySelectedScopeAction(private val receiver: NpcBindingEditorScreen) : () -> Unit {
    override operator fun invoke() {
        receiver.copySelectedScope()
    }
}
