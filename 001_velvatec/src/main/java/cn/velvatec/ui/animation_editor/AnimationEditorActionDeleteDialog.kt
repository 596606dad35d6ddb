/*
 * Shows a modal confirmation for deleting one action, inserting actionId into the translated
 * message. The confirm button calls deleteAction, which reports success as a Boolean. On true the
 * dialog closes and onDeleted runs. On false the dialog stays open and a translated failure
 * message appears in the error label, so the user can try again or cancel.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import net.minecraft.network.chat.Component

internal class AnimationEditorActionDeleteDialog(
    private val actionId: String,
    private val deleteAction: () -> Boolean,
    private val onDeleted: () -> Unit = {},
) {
    fun show(modularUI: ModularUI) {
        val errorLabel = dialogErrorLabel()
        val dialog =
            Dialog()
                .setTitle("screen.dbe_npc.animation_editor.action.delete_confirm.title")
                .apply {
                    overlay.layout { it.width(360f) }
                    addContent(
                        dialogFieldLabel(
                            Component.translatable(
                                "screen.dbe_npc.animation_editor.action.delete_confirm.message",
                                actionId,
                            ),
                        ),
                    )
                    // The error label sits under the message so a failed delete can be reported
                    // without closing the dialog.
                    addContent(errorLabel)
                    // The default confirm and cancel captions are replaced with delete-specific
                    // translated texts.
                    addConfirmCancelButtons(
                        this,
                        {
                            if (deleteAction()) {
                                // The dialog closes before onDeleted runs.
                                close()
                                onDeleted()
                            } else {
                                // The translated failure component is turned into plain text with
                                // .string before it is shown.
                                showDialogError(
                                    errorLabel,
                                    Component
                                        .translatable(
                                            "screen.dbe_npc.animation_editor.action.delete_confirm.failed",
                                        ).string,
                                )
                            }
                        },
                        confirmText =
                            Component.translatable(
                                "screen.dbe_npc.animation_editor.action.delete_confirm.confirm",
                            ),
                        cancelText =
                            Component.translatable(
                                "screen.dbe_npc.animation_editor.action.delete_confirm.cancel",
                            ),
                    )
                }
        dialog.darkenBackground().show(modularUI)
    }
}
