/*
 * Shows a modal dialog that asks for a category name, titled as create when currentName is null
 * and as rename otherwise. The confirm button and both Enter keys route through submit, which
 * checks the trimmed name and hands it to saveCategory. On success the dialog closes and onSaved
 * runs; on failure the dialog stays open and the error label shows the message.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import org.lwjgl.glfw.GLFW

internal class AnimationEditorActionCategoryNameDialog(
    private val currentName: String?,
    private val saveCategory: (String) -> String?,
    private val onSaved: () -> Unit = {},
) {
    fun show(modularUI: ModularUI) {
        val nameField =
            TextField().apply {
                // The validator rejects any edit that would make the text longer than 64
                // characters, so a 65th typed character is refused.
                setTextValidator { text -> text.length <= 64 }
                // A null currentName starts the field empty, which matches the create title chosen
                // below.
                setText(currentName.orEmpty(), false)
                layout { it.widthPercent(100f).height(20f) }
            }
        val errorLabel = dialogErrorLabel()
        val dialog =
            Dialog()
                .setTitle(
                    if (currentName == null) {
                        "screen.dbe_npc.animation_editor.action.category.create"
                    } else {
                        "screen.dbe_npc.animation_editor.action.category.rename"
                    },
                ).apply {
                    overlay.layout { it.width(360f) }
                    addContent(dialogFieldLabel(aeText("action.category.name")))
                    addContent(nameField)
                    addContent(errorLabel)
                    // Both the main Enter key and the keypad Enter submit, and the event is
                    // stopped so other listeners do not also handle the key.
                    nameField.addEventListener("keyDown") { event ->
                        if (event.keyCode == GLFW.GLFW_KEY_ENTER || event.keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                            submit(nameField, errorLabel, this@AnimationEditorActionCategoryNameDialog, this)
                            event.stopPropagation()
                        }
                    }
                    // The confirm callback calls the same submit as the Enter keys, so both paths
                    // validate and save identically.
                    addConfirmCancelButtons(
                        this,
                        { submit(nameField, errorLabel, this@AnimationEditorActionCategoryNameDialog, this) },
                    )
                }
        dialog
            .darkenBackground()
            .show(modularUI)
        // Focus is set only after the dialog is shown, so the user can type at once.
        nameField.focus()
    }

    private fun submit(
        nameField: TextField,
        errorLabel: Label,
        owner: AnimationEditorActionCategoryNameDialog,
        dialog: Dialog,
    ) {
        // Surrounding spaces are removed before saving, so "  Walk  " is passed to saveCategory as
        // "Walk".
        val name = nameField.text.trim()
        // A name that is empty or only whitespace shows the empty-name error and returns before
        // saveCategory is called.
        if (name.isBlank()) {
            showDialogError(errorLabel, aeText("action.category.name_empty"))
            return
        }
        // A null result means the save succeeded; otherwise it is the error to show.
        val failure = owner.saveCategory(name)
        // The dialog closes before onSaved runs.
        if (failure == null) {
            dialog.close()
            owner.onSaved()
        } else {
            // A blank error string is replaced by the generic save-failed text, so the label never
            // shows an empty error.
            showDialogError(errorLabel, failure.ifBlank { aeText("action.category.save_failed") })
        }
    }
}
