/*
 * Editor screen for an animation state machine, laid out as a fixed details pane beside a canvas.
 * When an owner is given, the toolbar buttons, key presses and canvas host are routed to it, and
 * each change is followed by owner.refresh(view) so the view mirrors the owner's state. On exit,
 * the editor asks the owner whether there are unsaved changes and, if so, holds the exit behind a
 * three-way dialog. Without an owner, the buttons stay unwired, keys are not handled and exit
 * proceeds at once.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.tools.editor.SparkEditor
import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayoutStore
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation

class SparkAnimationStateMachineEditor(
    private val owner: SparkStateMachineEditorOwner? = null,
) : SparkEditor() {
    /**
     * The pane names are translation keys. Every view is made non-removable and non-floatable so
     * the two-pane layout cannot be taken apart.
     */
    private val view = SparkStateMachineEditorView().also { editorView ->
        editorView.detailsView.name = "screen.dbe_npc.animation_state_machine.sidebar.details"
        editorView.canvasView.name = "screen.dbe_npc.animation_state_machine.title"
        editorView.all.forEach {
            it.setCanRemove(false)
            it.setFloatable(false)
        }
    }
    /**
     * Set while the unsaved-changes dialog is shown, so a repeated exit request does not stack a
     * second dialog; each dialog button clears it.
     */
    private var unsavedDialogOpen = false

    init {
        useFixedTwoPaneLayout(view.detailsView, view.canvasView)

        owner?.let { editorOwner ->
            view.title.text = editorOwner.title
            view.inspectorTitle.text = Component.translatable("screen.dbe_npc.animation_state_machine.sidebar.details")
            view.back.text = Component.translatable("screen.dbe_npc.animation_state_machine.button.back")
            view.back.setOnClick { close() }
            view.resetView.text = Component.translatable("screen.dbe_npc.animation_state_machine.button.reset_view")
            // Each toolbar action calls the owner first and then refreshes, so the view shows the
            // result of that action.
            view.resetView.setOnClick {
                editorOwner.resetView()
                editorOwner.refresh(view)
            }
            view.autoLayout.text = Component.translatable("screen.dbe_npc.animation_state_machine.button.auto_layout")
            view.autoLayout.setOnClick {
                editorOwner.autoLayout()
                editorOwner.refresh(view)
            }
            view.undo.text = Component.translatable("screen.dbe_npc.animation_state_machine.button.undo")
            view.undo.setOnClick {
                editorOwner.undo()
                editorOwner.refresh(view)
            }
            view.redo.text = Component.translatable("screen.dbe_npc.animation_state_machine.button.redo")
            view.redo.setOnClick {
                editorOwner.redo()
                editorOwner.refresh(view)
            }
            view.save.text = Component.translatable("screen.dbe_npc.animation_state_machine.button.apply")
            view.save.setOnClick {
                editorOwner.save()
                editorOwner.refresh(view)
            }
            // This initial refresh fills the view once all buttons are wired.
            editorOwner.refresh(view)
        }
    }

    override fun initMenus() {
        menuContainer.addChild(viewMenu.createMenuTab())
    }

    override fun onPrepareInspectorView() {
        // Intentionally left empty.
    }

    override fun onPrepareHistoryView() {
        // Intentionally left empty.
    }

    override fun onPrepareResourceView() {
        // Intentionally left empty.
    }

    /**
     * The new instance has no owner, so it gets the default title and none of the owner wiring.
     */
    override fun createNewEditorInstance(): Editor = SparkAnimationStateMachineEditor()

    override fun getTitle(): Component =
        owner?.title ?: TITLE

    override fun saveLayoutAndCloseFloating() {
        // The layout is stored under LAYOUT_KEY before the base class closes floating windows.
        EditorLayoutStore.save(LAYOUT_KEY, captureLayout())
        super.saveLayoutAndCloseFloating()
    }

    override fun exit(onFinish: Runnable?) {
        // Wrapping super.exit in a lambda lets the dialog run it later, passed on through the
        // owner's save or discard call.
        val finish: () -> Unit = { super.exit(onFinish) }
        val editorOwner = owner
        if (editorOwner == null || !editorOwner.isDirty()) {
            finish()
        } else {
            showUnsavedDialog(editorOwner, finish)
        }
    }

    internal fun attachHost() {
        // Does nothing without an owner. After attaching, a refresh draws the owner's state on the
        // new host.
        val editorOwner = owner ?: return
        view.canvas.attachHost(editorOwner.canvasHost)
        editorOwner.refresh(view)
    }

    internal fun detachHost() {
        view.canvas.detachHost()
    }

    internal fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Returns false without an owner, and refreshes only when the owner reports the key as
        // handled.
        val editorOwner = owner ?: return false
        return editorOwner.keyPressed(keyCode, scanCode, modifiers).also { handled ->
            if (handled) editorOwner.refresh(view)
        }
    }

    /**
     * Apply and discard both close the dialog and pass onFinish on to the owner. Continue only
     * closes the dialog, so super.exit is not reached and the editor stays open.
     */
    private fun showUnsavedDialog(editorOwner: SparkStateMachineEditorOwner, onFinish: () -> Unit) {
        if (unsavedDialogOpen) {
            return
        }
        unsavedDialogOpen = true
        val dialog = Dialog()
            .setTitle(Component.translatable("screen.dbe_npc.animation_state_machine.unsaved.title").string)
        dialog.overlay.layout { it.width(390f) }
        dialog.addContent(
            Label().apply {
                addClass("spark-authoring-dialog-message")
                text = Component.translatable("screen.dbe_npc.animation_state_machine.unsaved.message")
                layout {
                    it.widthPercent(100f)
                    it.height(28f)
                }
            },
        )
        dialog.addButton(
            Button().apply {
                addClass("__confirm-button__")
                text = Component.translatable("screen.dbe_npc.animation_state_machine.unsaved.apply_return")
                setOnClick {
                    unsavedDialogOpen = false
                    dialog.close()
                    editorOwner.saveAndClose(onFinish)
                }
            },
        )
        dialog.addButton(
            Button().apply {
                addClass("__reject-button__")
                text = Component.translatable("screen.dbe_npc.animation_state_machine.unsaved.discard_return")
                setOnClick {
                    unsavedDialogOpen = false
                    dialog.close()
                    editorOwner.discardAndClose(onFinish)
                }
            },
        )
        dialog.addButton(
            Button().apply {
                addClass("__cancel-button__")
                text = Component.translatable("screen.dbe_npc.animation_state_machine.unsaved.continue")
                setOnClick {
                    unsavedDialogOpen = false
                    dialog.close()
                }
            },
        )
        // Throws if the editor is not attached to a modular UI.
        dialog.darkenBackground().show(requireNotNull(modularUI))
    }

    companion object {
        private val TITLE: MutableComponent = Component.translatable("screen.dbe_npc.animation_state_machine.title")
        private const val LAYOUT_KEY = "spark.animation_state_machine_editor"
        internal val WINDOW_ID: ResourceLocation =
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "animation_state_machine_editor")
    }
}
