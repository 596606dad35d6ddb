/*
 * Exposes deleteSelectedAnimationGraph on the screen as a no-argument callback.
 */
package cn.velvatec.ui.npc

private class DeleteSelectedAnimationGraph(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.deleteSelectedAnimationGraph()
    }
}
