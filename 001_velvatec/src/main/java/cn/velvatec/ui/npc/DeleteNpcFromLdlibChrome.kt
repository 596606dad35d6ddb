/*
 * Exposes the screen's deleteNpc as another no-argument callback for the same action.
 */
package cn.velvatec.ui.npc

private class DeleteNpcFromLdlibChrome(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.deleteNpc()
    }
}
