/*
 * Exposes the screen's deleteNpc as a no-argument callback that calls it on each invoke.
 */
package cn.velvatec.ui.npc

private class DeleteNpc(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.deleteNpc()
    }
}
