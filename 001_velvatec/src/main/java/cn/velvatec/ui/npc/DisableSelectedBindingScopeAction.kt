/*
 * Wraps the screen's disableSelectedBindingScope call as a no-argument callback.
 */
package cn.velvatec.ui.npc

internal class DisableSelectedBindingScopeAction(private val receiver: NpcBindingEditorScreen) : () -> Unit {
    override operator fun invoke() {
        receiver.disableSelectedBindingScope()
    }
}
