/*
 * Shows a modal dialog for replacing `currentActionId` with a new action id typed by the user.
 * `show` builds a name label, a text field, a hidden error label and confirm and cancel buttons,
 * then focuses the field. Pressing Enter or clicking confirm both lead to `submit`. `submit` trims
 * the input and rejects blank text. If the id is unchanged, it closes without a rename. Otherwise
 * it calls `renameAction` and treats a null result as success and any string as an error message.
 */
package cn.velvatec.ui.action

import cn.velvatec.ui.animation_editor.leftAlignEditorText
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.network.chat.Component

/**
 * `renameAction` returns null when the rename succeeds, or else an error text. `onRenamed` runs
 * only after a null result.
 */
internal class AnimationEditorActionRenameScreen(
    private val currentActionId: String,
    private val renameAction: (String) -> String?,
    private val onRenamed: () -> Unit = {},
) {
    fun show(modularUI: ModularUI) {
        val actionIdField = TextField().apply {
            // The validator caps the field at 128 characters.
            setTextValidator { it.length <= 128 }
            setText(currentActionId, false)
            layout { layout -> layout.widthPercent(100f).height(20f) }
        }
        val nameLabel = Label().apply {
            leftAlignEditorText()
            text = Component.translatable(NAME_KEY)
            layout { layout -> layout.widthPercent(100f).height(14f) }
        }
        val errorLabel = Label().apply {
            leftAlignEditorText()
            addClass("animation-editor-dialog-error")
            // The error label stays hidden until `submit` has a message to show.
            setDisplay(false)
        }
        val dialog = Dialog()
            .setTitle(TITLE_KEY)
            .also { it.overlay.layout { layout -> layout.width(360f) } }
        dialog.addContent(nameLabel)
        dialog.addContent(actionIdField)
        dialog.addContent(errorLabel)
        actionIdField.addEventListener("keyDown") { event ->
            // 257 = Enter, 335 = keypad Enter (GLFW key codes)
            if (event.keyCode == 257 || event.keyCode == 335) {
                submit(actionIdField, dialog, errorLabel)
                // Stopping propagation keeps the handled Enter key from reaching other listeners.
                event.stopPropagation()
            }
        }
        dialog.addButton(Button().apply {
            addClass("__confirm-button__")
            text = Component.translatable(CONFIRM_KEY)
            setOnClick { submit(actionIdField, dialog, errorLabel) }
        })
        dialog.addButton(Button().apply {
            addClass("__cancel-button__")
            text = Component.translatable(CANCEL_KEY)
            setOnClick { dialog.close() }
        })
        dialog.darkenBackground().show(modularUI)
        actionIdField.focus()
    }

    private fun submit(actionIdField: TextField, dialog: Dialog, errorLabel: Label) {
        // Trimming turns "  walk " into "walk", so leading and trailing spaces never reach
        // `renameAction` or the equality check.
        val nextActionId = actionIdField.text.trim()
        if (nextActionId.isBlank()) {
            errorLabel.text = Component.translatable(EMPTY_KEY)
            errorLabel.setDisplay(true)
            return
        }
        if (nextActionId == currentActionId) {
            // An unchanged id calls neither `renameAction` nor `onRenamed`.
            dialog.close()
            return
        }
        val error = renameAction(nextActionId)
        if (error == null) {
            // The dialog closes before `onRenamed` runs.
            dialog.close()
            onRenamed()
            return
        }
        // If `renameAction` returns "", the label falls back to the translated failure text. The
        // dialog stays open so the user can edit the id and retry.
        errorLabel.text = Component.literal(error.ifBlank { Component.translatable(FAILED_KEY).string })
        errorLabel.setDisplay(true)
    }

    private companion object {
        const val TITLE_KEY = "screen.dbe_npc.animation_editor.dialog.rename_action.title"
        const val NAME_KEY = "screen.dbe_npc.animation_editor.dialog.rename_action.name"
        const val EMPTY_KEY = "screen.dbe_npc.animation_editor.dialog.rename_action.empty"
        const val FAILED_KEY = "screen.dbe_npc.animation_editor.dialog.rename_action.failed"
        const val CONFIRM_KEY = "screen.dbe_npc.animation_editor.notification.rename.confirm"
        const val CANCEL_KEY = "screen.dbe_npc.animation_editor.notification.rename.cancel"
    }
}
