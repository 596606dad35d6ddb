/*
 * Exposes switchNpcModelToSelectedGraphModel on the screen as a no-argument callback.
 */
package cn.velvatec.ui.npc

private class SwitchNpcModelToSelectedGraphModel(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.switchNpcModelToSelectedGraphModel()
    }
}
