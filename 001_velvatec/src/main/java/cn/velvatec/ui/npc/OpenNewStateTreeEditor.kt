/*
 * Exposes the screen's openNewStateTreeEditor as a no-argument callback.
 */
package cn.velvatec.ui.npc

private class OpenNewStateTreeEditor(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.openNewStateTreeEditor()
    }
}
