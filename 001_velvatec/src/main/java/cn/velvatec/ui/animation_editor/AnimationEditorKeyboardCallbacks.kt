package cn.velvatec.ui.animation_editor

/**
 * The editor commands the keyboard controller may run, one function value each: Escape closes
 * the innermost open layer, the others are the shortcuts' commands. deleteNavigatorSelectionFromUi
 * returns true when the navigator took the delete.
 */
internal data class AnimationEditorKeyboardCallbacks(
    val clearContextMenu: () -> Unit,
    val closeInspector: () -> Unit,
    val closeDrawer: () -> Unit,
    val closeCurveLane: () -> Unit,
    val closeFindReplace: () -> Unit,
    val closeParentScreen: () -> Unit,
    val toggleForward: () -> Unit,
    val deleteNavigatorSelectionFromUi: () -> Boolean,
    val deleteSelectionFromUi: () -> Unit,
    val showSelectionDetails: () -> Unit,
    val clearFieldSelectionKey: () -> Unit,
    val clearFieldFocus: () -> Unit,
    val showStatus: (String) -> Unit,
    val copySelectionToClipboard: () -> Unit,
    val pasteClipboardAtCursor: () -> Unit,
    val saveAnimationAsset: () -> Unit,
    val redoFromUi: () -> Unit,
    val undoFromUi: () -> Unit,
    val duplicateSelectionFromUi: () -> Unit,
    val setCurveKeyFromUi: () -> Unit,
    val startInlineRenameForSelection: () -> Boolean,
    val openSelectedAsset: () -> Unit,
)
