/*
 * Builds and shows a modal confirmation dialog for deleting one named notification. The caller
 * supplies deleteAction, and its Boolean result decides the outcome. True closes the dialog and
 * then runs onDeleted. False keeps the dialog open and writes a translated failure message into
 * the error label, so the user can retry or cancel.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import net.minecraft.network.chat.Component

internal class AnimationEditorNotificationDeleteDialog(
    private val notificationName: String,
    private val deleteAction: () -> Boolean,
    private val onDeleted: () -> Unit = {},
) {
    fun show(modularUI: ModularUI) {
        // Created before the dialog content so the submit lambda below can capture it and write
        // failure text into it.
        val errorLabel = dialogErrorLabel()
        val dialog = Dialog().setTitle("screen.dbe_npc.animation_editor.notification.delete_confirm.title")
        dialog.overlay.layout { it.width(360f) }
        dialog.addContent(
            dialogFieldLabel(
                Component.translatable(
                    "screen.dbe_npc.animation_editor.notification.delete_confirm.message",
                    notificationName,
                ),
            ),
        )
        dialog.addContent(errorLabel)
        val submit = {
            if (deleteAction()) {
                // Closing happens before onDeleted, so the callback runs with the dialog already
                // dismissed.
                dialog.close()
                onDeleted()
            } else {
                showDialogError(
                    errorLabel,
                    Component.translatable("screen.dbe_npc.animation_editor.notification.delete_confirm.failed")
                        .string,
                )
            }
        }
        dialog.addConfirmCancelButtons(
            submit,
            Component.translatable("screen.dbe_npc.animation_editor.notification.delete_confirm.confirm"),
            Component.translatable("screen.dbe_npc.animation_editor.notification.delete_confirm.cancel"),
        )
        dialog.darkenBackground().show(modularUI)
    }
}
