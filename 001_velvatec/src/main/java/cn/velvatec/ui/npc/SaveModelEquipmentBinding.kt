/*
 * Exposes the screen's saveModelEquipmentBinding as a no-argument callback.
 */
package cn.velvatec.ui.npc

private class SaveModelEquipmentBinding(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.saveModelEquipmentBinding()
    }
}
