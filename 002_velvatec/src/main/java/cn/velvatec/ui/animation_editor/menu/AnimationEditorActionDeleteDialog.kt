/*
 * Asks the user to confirm deleting the action named by actionId, which appears in the message.
 * The confirm lambda calls deleteAction. True closes the dialog and then runs onDeleted. False
 * keeps the dialog open with a translated failure message. The confirm button gets focus after
 * showing.
 */
package cn.velvatec.ui.animation_editor.menu

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import net.minecraft.network.chat.Component

internal class AnimationEditorActionDeleteDialog(
    private val actionId: String,
    private val deleteAction: () -> Boolean,
    private val onDeleted: () -> Unit = {}
) {
    fun show(modularUI: ModularUI) {
        val errorLabel = dialogErrorLabel()
        val dialog = Dialog().setTitle("screen.dbe_npc.animation_editor.action.delete_confirm.title")
        dialog.setId("skill-delete-dialog")
        dialog.overlay.layout { it.width(360f) }
        dialog.addContent(dialogFieldLabel(Component.translatable("screen.dbe_npc.animation_editor.action.delete_confirm.message", actionId)))
        dialog.addContent(errorLabel)

        val confirm = {
            if (deleteAction()) {
                dialog.close()
                onDeleted()
            } else {
                // The translatable failure message is resolved to plain text before it is passed
                // to the error label.
                showDialogError(errorLabel, Component.translatable("screen.dbe_npc.animation_editor.action.delete_confirm.failed").string)
            }
        }

        val confirmButton = addConfirmCancelButtons(
            dialog,
            confirm,
            Component.translatable("screen.dbe_npc.animation_editor.action.delete_confirm.confirm"),
            Component.translatable("screen.dbe_npc.animation_editor.action.delete_confirm.cancel")
        )
        dialog.darkenBackground().show(modularUI)
        // The button returned for confirm is focused only after the dialog is shown.
        confirmButton.focus()
    }
}
