/*
 * Exposes the screen's openEquipmentBoneBrowser as a no-argument callback.
 */
package cn.velvatec.ui.npc

private class OpenEquipmentBoneBrowser(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.openEquipmentBoneBrowser()
    }
}
