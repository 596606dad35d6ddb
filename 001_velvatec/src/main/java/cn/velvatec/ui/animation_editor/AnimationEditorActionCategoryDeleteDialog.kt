/*
 * Asks the user to confirm deleting an action category in a modal dialog. Confirming runs the
 * supplied deleteCategory callback. A true result closes the dialog and then runs onDeleted, while
 * false keeps the dialog open and shows an error in its error label.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import net.minecraft.network.chat.Component

class AnimationEditorActionCategoryDeleteDialog(
    private val displayName: String,
    private val deleteCategory: () -> Boolean,
    private val onDeleted: () -> Unit = { },
) {
    fun show(modularUI: ModularUI) {
        val errorLabel: Label = dialogErrorLabel()
        val dialog: Dialog = Dialog().setTitle(
            "screen.dbe_npc.animation_editor.action.category.delete"
        )
        dialog.overlay.layout { layout ->
            layout.width(360f)
        }
        dialog.addContent(dialogFieldLabel(aeText("action.category.delete_confirm", displayName)))
        dialog.addContent(errorLabel)
        val onConfirm: () -> Unit = {
            if (!deleteCategory()) {
                // The dialog stays open on failure, so the user can retry the deletion or cancel
                // it.
                showDialogError(errorLabel, aeText("action.category.delete_failed"))
            } else {
                // The dialog is closed before onDeleted runs.
                dialog.close()
                onDeleted()
            }
        }
        val deleteText = Component.translatable("screen.dbe_npc.common.delete")
        val cancelText = Component.translatable("screen.dbe_npc.common.cancel")
        dialog.addConfirmCancelButtons(onConfirm, deleteText, cancelText)
        dialog.darkenBackground().show(modularUI)
    }
}
