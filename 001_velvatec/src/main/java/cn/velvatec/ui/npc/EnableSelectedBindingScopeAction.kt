/*
 * Wraps the screen's enableSelectedBindingScope call as a no-argument callback.
 */
package cn.velvatec.ui.npc

internal class EnableSelectedBindingScopeAction(private val receiver: NpcBindingEditorScreen) : () -> Unit {
    override operator fun invoke() {
        receiver.enableSelectedBindingScope()
    }
}
