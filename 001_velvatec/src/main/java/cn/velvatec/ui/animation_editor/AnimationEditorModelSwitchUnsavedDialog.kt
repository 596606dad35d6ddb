/*
 * Shows a modal prompt when the user switches models with unsaved changes, offering save, discard
 * or cancel. Save runs saveAndSwitch and closes the dialog only if it returns true. On false, the
 * dialog stays open and shows a translated error in its label, so the user can retry or choose
 * another option. Discard closes the dialog before calling discardAndSwitch. Cancel only closes
 * it.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.model.ModelIndex

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog

import net.minecraft.network.chat.Component

class AnimationEditorModelSwitchUnsavedDialog(
    private val currentModel: ModelIndex,
    private val targetModel: ModelIndex,
    private val saveAndSwitch: () -> Boolean,
    private val discardAndSwitch: () -> Unit,
) {
    fun show(modularUI: ModularUI) {
        val errorLabel = dialogErrorLabel()
        val dialog = Dialog()
            .setTitle("screen.dbe_npc.animation_editor.model_switch.unsaved.title")
        dialog.overlay.layout { it.width(420f) }
        // Both model indexes go into the translated message as their toString() text, current
        // model first.
        dialog.addContent(dialogFieldLabel(Component.translatable(
            "screen.dbe_npc.animation_editor.model_switch.unsaved.message",
            currentModel.toString(),
            targetModel.toString(),
        )))
        dialog.addContent(errorLabel)
        dialog.addButton(Button().apply {
            addClass("__confirm-button__")
            setText(Component.translatable("screen.dbe_npc.animation_editor.model_switch.save"))
            setOnClick {
                if (saveAndSwitch()) {
                    dialog.close()
                } else {
                    showDialogError(errorLabel, Component.translatable("screen.dbe_npc.animation_editor.model_switch.save_failed").string)
                }
            }
        })
        dialog.addButton(Button().apply {
            addClass("__reject-button__")
            setText(Component.translatable("screen.dbe_npc.animation_editor.model_switch.discard"))
            setOnClick {
                dialog.close()
                discardAndSwitch()
            }
        })
        dialog.addButton(Button().apply {
            addClass("__cancel-button__")
            setText(Component.translatable("screen.dbe_npc.animation_editor.model_switch.cancel"))
            setOnClick { dialog.close() }
        })
        // The background is darkened while the dialog is shown on the given ModularUI.
        dialog.darkenBackground().show(modularUI)
    }
}
