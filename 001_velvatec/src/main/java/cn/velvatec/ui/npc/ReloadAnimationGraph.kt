/*
 * Exposes the screen's reloadAnimationGraph as a no-argument callback.
 */
package cn.velvatec.ui.npc

private class ReloadAnimationGraph(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.reloadAnimationGraph()
    }
}
