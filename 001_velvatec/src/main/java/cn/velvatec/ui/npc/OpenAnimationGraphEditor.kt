/*
 * Exposes the screen's openAnimationGraphEditor as a no-argument callback.
 */
package cn.velvatec.ui.npc

private class OpenAnimationGraphEditor(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.openAnimationGraphEditor()
    }
}
