/*
 * Exposes openCreateAnimationGraphDialog on the screen as a no-argument callback.
 */
package cn.velvatec.ui.npc

private class OpenCreateAnimationGraphDialog(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.openCreateAnimationGraphDialog()
    }
}
