/*
 * Maps GLFW key codes to editor actions. keyPressed reads a snapshot of panel and modifier state,
 * then either changes the document directly (selection, playhead) or hands off to the callbacks.
 * It returns true when it consumed the key. Checks run in a fixed order and the first match wins.
 */
package cn.velvatec.ui.animation_editor

import org.lwjgl.glfw.GLFW

internal class AnimationEditorKeyboardController(
    private val document: AnimationEditorDocument,
    private val callbacks: AnimationEditorKeyboardCallbacks,
) {
    fun keyPressed(keyCode: Int, state: AnimationEditorKeyboardState): Boolean {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape closes only the innermost open layer per press, in this priority order. For
            // example, with both the inspector and the drawer open, the first press closes the
            // inspector and the second closes the drawer. The parent screen closes only when
            // nothing else is open.
            when {
                state.contextMenuOpen -> callbacks.clearContextMenu()
                state.inspectorOpen -> callbacks.closeInspector()
                state.drawerOpen -> callbacks.closeDrawer()
                state.curveLaneOpen -> callbacks.closeCurveLane()
                state.documentTab == DocumentTab.FIND_REPLACE -> callbacks.closeFindReplace()
                else -> callbacks.closeParentScreen()
            }
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_SPACE) {
            callbacks.toggleForward()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            // Navigator deletion takes precedence, and the general selection delete runs only when
            // that call returns false. The key is consumed either way.
            if (callbacks.deleteNavigatorSelectionFromUi()) return true
            callbacks.deleteSelectionFromUi()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_A && state.controlDown) {
            val selected = document.selectAllNodes()
            callbacks.showSelectionDetails()
            callbacks.clearFieldSelectionKey()
            callbacks.clearFieldFocus()
            callbacks.showStatus(aeText("status.selected_nodes", selected))
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_C && state.controlDown) {
            callbacks.copySelectionToClipboard()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_V && state.controlDown) {
            callbacks.pasteClipboardAtCursor()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_S && state.controlDown) {
            callbacks.saveAnimationAsset()
            return true
        }
        // This must stay above the plain Ctrl+Z check, or Ctrl+Shift+Z would undo instead. Ctrl+Y
        // below is a second redo binding.
        if (keyCode == GLFW.GLFW_KEY_Z && state.controlDown && state.shiftDown) {
            callbacks.redoFromUi()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_Z && state.controlDown) {
            callbacks.undoFromUi()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_Y && state.controlDown) {
            callbacks.redoFromUi()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_D && state.controlDown) {
            callbacks.duplicateSelectionFromUi()
            return true
        }
        // Space, K, F2, Home, End and the arrows ignore modifiers, so Ctrl+K also sets a curve
        // key.
        if (keyCode == GLFW.GLFW_KEY_K) {
            callbacks.setCurveKeyFromUi()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_F2) {
            callbacks.startInlineRenameForSelection()
            return true
        }
        // Enter acts only while the drawer shows the assets tab. Otherwise it falls through and
        // returns false.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && state.drawerOpen && state.navigatorTab == NavigatorTab.ASSETS) {
            callbacks.openSelectedAsset()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            document.jumpToStart()
            callbacks.showStatus(aeText("status.jump_playback_start"))
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            document.jumpToEnd()
            callbacks.showStatus(aeText("status.jump_playback_end"))
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            // Holding Shift steps five frames instead of one.
            document.stepFrames(if (state.shiftDown) -5 else -1)
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            document.stepFrames(if (state.shiftDown) 5 else 1)
            return true
        }
        return false
    }
}
