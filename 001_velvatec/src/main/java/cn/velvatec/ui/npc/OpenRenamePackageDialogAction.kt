/*
 * Wraps the screen's openRenamePackageDialog call as a no-argument callback.
 */
package cn.velvatec.ui.npc

internal class OpenRenamePackageDialogAction(private val receiver: NpcBindingEditorScreen) : () -> Unit {
    override operator fun invoke() {
        receiver.openRenamePackageDialog()
    }
}
