/*
 * Builds and shows a modal rename dialog for a notification, with a name field, a local ID that is
 * either editable or shown read-only, and an error label. Pressing Enter in either field or
 * pressing confirm calls submit. submit trims and checks the input, then calls renameAction, which
 * returns null on success or an error message. On success the dialog closes and onRenamed runs; on
 * failure the message appears in the error label and the dialog stays open. The fields are created
 * anew in each show call and passed to submit as arguments, so the class keeps no mutable state.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.network.chat.Component

internal class AnimationEditorNotificationRenameDialog(
    private val currentName: String,
    private val currentLocalId: String,
    private val localIdEditable: Boolean,
    private val renameAction: (String, String) -> String?,
    private val onRenamed: () -> Unit = {}
) {

    fun show(modularUI: ModularUI) {
        val nameField = TextField().apply {
            // Text longer than 128 characters fails this validator; the local ID field uses the
            // same limit.
            setTextValidator { it.length <= 128 }
            setText(currentName, false)
            layout { layout ->
                layout.widthPercent(100f)
                layout.height(20f)
            }
        }
        // When the local ID cannot be edited, this stays null, a read-only label shows
        // currentLocalId, and submit falls back to that value.
        val localIdField = if (localIdEditable) TextField().apply {
            setTextValidator { it.length <= 128 }
            setText(currentLocalId, false)
            layout { layout ->
                layout.widthPercent(100f)
                layout.height(20f)
            }
        } else null
        val errorLabel = dialogErrorLabel()
        val dialog = Dialog()
            .setTitle("screen.dbe_npc.animation_editor.notification.rename.title")
            .apply {
                overlay.layout { layout -> layout.width(360f) }
                addContent(dialogFieldLabel(Component.translatable("screen.dbe_npc.animation_editor.notification.rename.name")))
                addContent(nameField)
                addContent(dialogFieldLabel(Component.translatable("screen.dbe_npc.animation_editor.notification.rename.local_id")))
                if (localIdField != null) {
                    addContent(localIdField)
                } else {
                    val localIdLabel = Label().apply {
                        addClass("animation-editor-dialog-readonly")
                        leftAlignEditorText(this)
                        text = Component.literal(currentLocalId)
                        layout { layout ->
                            layout.widthPercent(100f)
                            layout.height(20f)
                        }
                    }
                    addContent(localIdLabel)
                }
                addContent(errorLabel)
            }

        (listOfNotNull(nameField, localIdField)).forEach { field ->
            field.addEventListener("keyDown") { event ->
                // Enter or keypad Enter submits the dialog
                if (event.keyCode == 257 || event.keyCode == 335) {
                    submit(nameField, errorLabel, localIdField, dialog)
                    event.stopPropagation()
                }
            }
        }
        addConfirmCancelButtons(dialog, {
            submit(nameField, errorLabel, localIdField, dialog)
        })
        dialog.darkenBackground().show(modularUI)
        // Focus is set after show, so typing goes straight into the name field.
        nameField.focus()
    }

    private fun submit(
        nameField: TextField,
        errorLabel: Label,
        localIdField: TextField?,
        dialog: Dialog
    ) {
        // Trimming makes "  Boss " compare equal to "Boss", and makes a name of only spaces count
        // as blank.
        val nextName = nameField.text.trim()
        if (nextName.isBlank()) {
            showDialogError(errorLabel, Component.translatable("screen.dbe_npc.animation_editor.notification.rename.empty").string)
            return
        }
        // With no local ID field, the current ID is used unchanged, so the blank check below only
        // fails for an edited field.
        val nextLocalId = localIdField?.text?.trim() ?: currentLocalId
        if (nextLocalId.isBlank()) {
            showDialogError(errorLabel, Component.translatable("screen.dbe_npc.animation_editor.notification.rename.id_empty").string)
            return
        }
        // If nothing changed after trimming, the dialog closes without calling renameAction;
        // adding only spaces around the old name ends here.
        if (nextName == currentName && nextLocalId == currentLocalId) {
            dialog.close()
            return
        }
        val failure = renameAction(nextName, nextLocalId)
        // onRenamed runs only after a successful rename and after the dialog has closed.
        if (failure == null) {
            dialog.close()
            onRenamed()
        } else {
            // A blank failure string still counts as failure and is replaced with the generic
            // translated message.
            showDialogError(
                errorLabel,
                failure.ifBlank { Component.translatable("screen.dbe_npc.animation_editor.notification.rename.failed").string }
            )
        }
    }
}
