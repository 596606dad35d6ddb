/*
 * Shows a modal confirmation for deleting a category, identified to the user by its display name.
 * The deleteCategory callback does the actual work and reports success as a Boolean. On success
 * the dialog closes first and then onDeleted runs. On failure the dialog stays open and shows a
 * delete-failed message.
 */
package cn.velvatec.ui.animation_editor.menu

import cn.velvatec.ui.animation_editor.shared.aeText
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import net.minecraft.network.chat.Component

internal class AnimationEditorActionCategoryDeleteDialog(
    private val displayName: String,
    private val deleteCategory: () -> Boolean,
    private val onDeleted: () -> Unit = {}
) {
    fun show(modularUI: ModularUI) {
        val error = dialogErrorLabel()
        val dialog = Dialog().setTitle("screen.dbe_npc.animation_editor.action.category.delete")
        dialog.overlay.layout { it.width(360f) }
        dialog.addContent(dialogFieldLabel(aeText("action.category.delete_confirm", displayName)))
        dialog.addContent(error)
        addConfirmCancelButtons(
            dialog,
            {
                // The dialog closes only when the callback returns true, so after a failed delete
                // the user can retry or cancel.
                if (deleteCategory()) {
                    dialog.close()
                    onDeleted()
                } else {
                    showDialogError(error, aeText("action.category.delete_failed"))
                }
            },
            Component.translatable("screen.dbe_npc.common.delete"),
            Component.translatable("screen.dbe_npc.common.cancel")
        )
        dialog.darkenBackground().show(modularUI)
    }
}
