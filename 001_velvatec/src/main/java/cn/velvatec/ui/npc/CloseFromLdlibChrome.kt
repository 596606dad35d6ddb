/*
 * Exposes the screen's onClose as a no-argument callback that calls it on each invoke.
 */
package cn.velvatec.ui.npc

private class CloseFromLdlibChrome(private val receiver: NpcBasicEditorScreen) : () -> Unit {
    override fun invoke() {
        receiver.onClose()
    }
}
