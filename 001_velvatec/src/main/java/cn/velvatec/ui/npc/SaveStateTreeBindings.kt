/*
 * Exposes the screen's saveStateTreeBindings as a no-argument callback.
 */
package cn.velvatec.ui.npc

private class SaveStateTreeBindings(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.saveStateTreeBindings()
    }
}
