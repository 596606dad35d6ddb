/*
 * Helpers that build parts of animation editor dialogs: an error label that stays hidden until
 * given a message, a confirm and cancel button pair, and full-width field labels.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import net.minecraft.network.chat.Component

/**
 * Starts hidden, so the dialog shows no error row until showDialogError fills it in.
 */
internal fun dialogErrorLabel(): Label =
    Label().apply {
        addClass("animation-editor-dialog-error")
        leftAlignEditorText()
        display = false
    }

internal fun showDialogError(label: Label, message: String) {
    label.text = Component.literal(message)
    label.display = true
}

/**
 * Confirm only runs the callback and leaves the dialog open, so confirm must close it itself if
 * needed, while cancel always closes it. Both default texts use the rename notification keys.
 */
internal fun addConfirmCancelButtons(
    dialog: Dialog,
    confirm: () -> Unit,
    confirmText: Component = Component.translatable("screen.dbe_npc.animation_editor.notification.rename.confirm"),
    cancelText: Component = Component.translatable("screen.dbe_npc.animation_editor.notification.rename.cancel"),
) {
    dialog.addButton(Button().apply {
        addClass("__confirm-button__")
        text = confirmText
        setOnClick { confirm() }
    })
    dialog.addButton(Button().apply {
        addClass("__cancel-button__")
        text = cancelText
        setOnClick { dialog.close() }
    })
}

/**
 * The JVM name keeps this extension from clashing with the top-level overload, whose JVM signature
 * would otherwise be identical.
 */
@JvmName("addDialogConfirmCancelButtons")
internal fun Dialog.addConfirmCancelButtons(
    confirm: () -> Unit,
    confirmText: Component = Component.translatable("screen.dbe_npc.animation_editor.notification.rename.confirm"),
    cancelText: Component = Component.translatable("screen.dbe_npc.animation_editor.notification.rename.cancel"),
) = addConfirmCancelButtons(this, confirm, confirmText, cancelText)

internal fun dialogFieldLabel(text: String): Label = dialogFieldLabel(Component.literal(text))

internal fun dialogFieldLabel(text: Component): Label =
    Label().apply {
        leftAlignEditorText()
        this.text = text
        // Each field label takes the full width and a fixed height of 14.
        layout { it.widthPercent(100f).height(14f) }
    }
