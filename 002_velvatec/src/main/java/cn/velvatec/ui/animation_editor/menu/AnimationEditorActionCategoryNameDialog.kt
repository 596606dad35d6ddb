/*
 * Collects a category name in a modal text field. It acts as the create dialog when currentName is
 * null and as the rename dialog otherwise. Pressing Enter or the confirm button both route into
 * submit. Submit trims the input, rejects blank names, and passes the rest to saveCategory. A null
 * return means success; any string returned is an error to display.
 */
package cn.velvatec.ui.animation_editor.menu

import cn.velvatec.ui.animation_editor.shared.aeText
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import org.lwjgl.glfw.GLFW

internal class AnimationEditorActionCategoryNameDialog(
    private val currentName: String?,
    private val saveCategory: (String) -> String?,
    private val onSaved: () -> Unit = {}
) {
    fun show(modularUI: ModularUI) {
        val field = TextField().apply {
            setId("animation-editor-action-category-name")
            // Any edit that would make the text longer than 64 characters is rejected.
            setTextValidator { value -> value.length <= 64 }
            // A null currentName, as in create mode, starts the field empty.
            setText(currentName ?: "", false)
            layout { it.widthPercent(100f).height(20f) }
        }
        val error = dialogErrorLabel()
        val title = if (currentName == null) {
            "screen.dbe_npc.animation_editor.action.category.create"
        } else {
            "screen.dbe_npc.animation_editor.action.category.rename"
        }
        val dialog = Dialog().setTitle(title)
        dialog.overlay.layout { it.width(360f) }
        dialog.addContent(dialogFieldLabel(aeText("action.category.name")))
        dialog.addContent(field)
        dialog.addContent(error)
        // Both the main Enter key and the keypad Enter key submit, and the event is stopped so it
        // goes no further.
        field.addEventListener("keyDown") { event ->
            if (event.keyCode == GLFW.GLFW_KEY_ENTER || event.keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                submit(field, error, dialog)
                event.stopPropagation()
            }
        }
        addConfirmCancelButtons(dialog, { submit(field, error, dialog) })
        dialog.darkenBackground().show(modularUI)
        // The field takes focus once the dialog is shown, so the user can type at once.
        field.focus()
    }

    private fun submit(field: TextField, error: Label, dialog: Dialog) {
        // Trimming first means input of only spaces counts as blank, and " Walk " is saved as
        // "Walk".
        val name = field.text.trim()
        if (name.isBlank()) {
            showDialogError(error, aeText("action.category.name_empty"))
            return
        }
        val failure = saveCategory(name)
        if (failure == null) {
            dialog.close()
            onSaved()
        } else {
            // A blank failure string falls back to the generic save-failed text, so the error
            // label never shows empty.
            showDialogError(error, failure.ifBlank { aeText("action.category.save_failed") })
        }
    }
}
