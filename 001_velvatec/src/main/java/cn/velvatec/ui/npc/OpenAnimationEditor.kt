/*
 * Exposes the screen's openAnimationEditor as a no-argument callback.
 */
package cn.velvatec.ui.npc

private class OpenAnimationEditor(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.openAnimationEditor()
    }
}
