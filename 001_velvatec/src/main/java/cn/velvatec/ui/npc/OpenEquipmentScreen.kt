/*
 * Exposes the screen's openEquipmentScreen as a no-argument callback.
 */
package cn.velvatec.ui.npc

private class OpenEquipmentScreen(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.openEquipmentScreen()
    }
}
