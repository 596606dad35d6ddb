/*
 * Shows a modal dialog offering three ways out when an action has unsaved edits: save and exit,
 * discard and exit, or continue editing. The save and discard buttons each call their callback and
 * close the dialog whatever it returns. Only a true result also runs afterResolved, so the caller
 * continues the pending exit only after a save or discard that succeeded. Continue editing just
 * closes the dialog and calls no callback.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import net.minecraft.network.chat.Component

internal class AnimationEditorActionUnsavedDialog(
    private val saveAndClose: () -> Boolean,
    private val discardAndClose: () -> Boolean,
    private val afterResolved: () -> Unit,
) {
    fun show(modularUI: ModularUI) {
        val dialog =
            Dialog()
                .setTitle("screen.dbe_npc.animation_editor.action.unsaved.title")
                .apply {
                    overlay.layout { it.width(392f) }
                    addContent(
                        dialogFieldLabel(
                            Component.translatable(
                                "screen.dbe_npc.animation_editor.action.unsaved.message",
                            ),
                        ),
                    )
                    // Each button gets its own class name, which marks its role as confirm, reject
                    // or cancel.
                    addButton(
                        Button().apply {
                            addClass("__confirm-button__")
                            setText(
                                Component.translatable(
                                    "screen.dbe_npc.animation_editor.action.unsaved.save_exit",
                                ),
                            )
                            setOnClick {
                                // When saveAndClose returns false, the dialog still closes but
                                // afterResolved is skipped.
                                if (saveAndClose.invoke()) {
                                    // The dialog closes before afterResolved runs.
                                    close()
                                    afterResolved.invoke()
                                } else {
                                    close()
                                }
                            }
                        },
                    )
                    addButton(
                        Button().apply {
                            addClass("__reject-button__")
                            setText(
                                Component.translatable(
                                    "screen.dbe_npc.animation_editor.action.unsaved.discard_exit",
                                ),
                            )
                            setOnClick {
                                // This follows the same rule as the save button: afterResolved
                                // runs only when discardAndClose returns true.
                                if (discardAndClose.invoke()) {
                                    close()
                                    afterResolved.invoke()
                                } else {
                                    close()
                                }
                            }
                        },
                    )
                    addButton(
                        Button()
                            .apply {
                                addClass("__cancel-button__")
                                setText(
                                    Component.translatable(
                                        "screen.dbe_npc.animation_editor.action.unsaved.continue_editing",
                                    ),
                                )
                                // Cancelling invokes none of the three callbacks.
                                setOnClick { close() }
                            },
                    )
                }
        dialog
            .darkenBackground()
            .show(modularUI)
    }
}
