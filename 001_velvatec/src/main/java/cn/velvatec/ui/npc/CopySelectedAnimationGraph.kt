/*
 * Exposes copySelectedAnimationGraph on the screen as a no-argument callback.
 */
package cn.velvatec.ui.npc

private class CopySelectedAnimationGraph(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.copySelectedAnimationGraph()
    }
}
