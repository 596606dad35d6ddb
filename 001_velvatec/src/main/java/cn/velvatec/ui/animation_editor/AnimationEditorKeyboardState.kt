/*
 * Immutable snapshot of open panels, active tabs and the Ctrl/Shift state that keyPressed branches
 * on.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorKeyboardState(
    val contextMenuOpen: Boolean,
    val inspectorOpen: Boolean,
    val drawerOpen: Boolean,
    val curveLaneOpen: Boolean,
    val documentTab: DocumentTab,
    val navigatorTab: NavigatorTab,
    val controlDown: Boolean,
    val shiftDown: Boolean,
)
