/*
 * Exposes the screen's openStateTreeEditor as a no-argument callback.
 */
package cn.velvatec.ui.npc

private class OpenStateTreeEditor(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.openStateTreeEditor()
    }
}
