/*
 * Exposes the screen's switchNpcModelFromField as a no-argument callback.
 */
package cn.velvatec.ui.npc

private class SwitchNpcModelFromField(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.switchNpcModelFromField()
    }
}
