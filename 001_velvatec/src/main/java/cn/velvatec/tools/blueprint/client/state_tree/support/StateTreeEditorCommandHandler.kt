/*
 * Turns key presses and button ids into calls on the editor's command callbacks. The callbacks
 * come in through the constructor, so the handler holds no editor state of its own. handleKey
 * checks Ctrl+S first, then gives a focused text field the key, and only then matches the canvas
 * shortcuts. Its null result tells the screen to pass the key on. handleButton matches the id
 * constants in the companion object, and an id without a branch does nothing.
 */
package cn.velvatec.tools.blueprint.client.state_tree.support

import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import net.minecraft.client.gui.components.EditBox
import org.lwjgl.glfw.GLFW

/** Maps the editor's keyboard shortcuts and button ids to its commands. */
class StateTreeEditorCommandHandler(
    private val hasControlDown: () -> Boolean,
    private val hasShiftDown: () -> Boolean,
    private val hasFocusedTextField: () -> Boolean,
    private val focusedInspectorTextField: () -> EditBox?,
    private val clearFieldFocus: () -> Unit,
    private val requestLeaveToParent: () -> Unit,
    private val requestLeaveToBinding: () -> Unit,
    private val save: () -> Unit,
    private val undo: () -> Unit,
    private val redo: () -> Unit,
    private val deleteSelected: () -> Unit,
    private val selectAllNodes: () -> Unit,
    private val copySelectedNodes: () -> Unit,
    private val pasteNodes: () -> Unit,
    private val setSelectedAsInitial: () -> Unit,
    private val openSelectedBlueprint: () -> Unit,
    private val selectedNode: () -> StateTreeEditorNode?,
    private val resetView: () -> Unit,
    private val autoLayout: () -> Unit,
) {
    /**
     * Handles a key press; null when the key is not the editor's, so the screen passes it on.
     * While a text field has focus, keys go to the field, except Escape and Enter, which end the
     * edit, and Ctrl+S, which saves.
     */
    fun handleKey(keyCode: Int, scanCode: Int, modifiers: Int): Boolean? {
        // Control is read once, so every branch below sees the same modifier state.
        val control = hasControlDown()
        // Checked before the text field test, so Ctrl+S saves even while a field is being edited.
        if (control && keyCode == GLFW.GLFW_KEY_S) {
            save()
            return true
        }
        if (hasFocusedTextField()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                clearFieldFocus()
                return true
            }
            // When no field object comes back, the key still counts as handled, so no canvas
            // shortcut can fire while a field holds focus.
            return focusedInspectorTextField()?.keyPressed(keyCode, scanCode, modifiers) ?: true
        }
        when {
            // Escape here means no field is focused, because that case has already returned above.
            keyCode == GLFW.GLFW_KEY_ESCAPE -> requestLeaveToParent()
            // Must come before the plain Ctrl+Z branch, since when tries branches in order and
            // Ctrl+Shift+Z would otherwise undo.
            control && keyCode == GLFW.GLFW_KEY_Z && hasShiftDown() -> redo()
            control && keyCode == GLFW.GLFW_KEY_Z -> undo()
            control && keyCode == GLFW.GLFW_KEY_Y -> redo()
            control && keyCode == GLFW.GLFW_KEY_A -> selectAllNodes()
            control && keyCode == GLFW.GLFW_KEY_C -> copySelectedNodes()
            control && keyCode == GLFW.GLFW_KEY_V -> pasteNodes()
            control && keyCode == GLFW.GLFW_KEY_L -> autoLayout()
            // Delete and Backspace need no Control and are reached only with no focused field, so
            // typing never deletes nodes.
            keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE -> deleteSelected()
            keyCode == GLFW.GLFW_KEY_HOME -> resetView()
            keyCode == GLFW.GLFW_KEY_I && selectedNode() != null -> setSelectedAsInitial()
            // B is consumed whether or not a node is selected.
            keyCode == GLFW.GLFW_KEY_B -> openSelectedBlueprint()
            else -> return null
        }
        // Reached by every matched branch, since the else branch has already returned null.
        return true
    }

    /** Runs the command a top bar or sidebar button stands for. */
    fun handleButton(id: String) {
        // An id with no branch here falls through silently, because a when statement needs no
        // else.
        when (id) {
            BACK -> requestLeaveToParent()
            BINDING -> requestLeaveToBinding()
            SAVE -> save()
            UNDO -> undo()
            REDO -> redo()
            DELETE -> deleteSelected()
            INITIAL -> setSelectedAsInitial()
            BLUEPRINT -> openSelectedBlueprint()
            LAYOUT -> autoLayout()
            RESET_VIEW -> resetView()
        }
    }

    /**
     * Ids the top bar and sidebar buttons send, matched by handleButton.
     */
    companion object {
        const val BACK = "back"
        const val BINDING = "binding"
        const val SAVE = "save"
        const val UNDO = "undo"
        const val REDO = "redo"
        const val DELETE = "delete"
        const val INITIAL = "initial"
        const val BLUEPRINT = "blueprint"
        const val LAYOUT = "layout"
        const val RESET_VIEW = "reset_view"
    }
}
