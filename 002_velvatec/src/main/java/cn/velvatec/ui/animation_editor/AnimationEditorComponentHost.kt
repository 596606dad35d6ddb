package cn.velvatec.ui.animation_editor

import cn.velvatec.ui.animation_editor.document.AnimationEditorDocument
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorFieldCoordinator
import cn.velvatec.ui.animation_editor.shared.AnimationEditorButtonRegistry
import cn.velvatec.ui.animation_editor.shared.ContextMenu

/**
 * What a component may reach in its owning editor: the shared document, field and button state,
 * plus status, focus, menu and tooltip calls.
 */
interface AnimationEditorComponentHost {
    val document: AnimationEditorDocument
    val fields: AnimationEditorFieldCoordinator
    val buttons: AnimationEditorButtonRegistry
    fun showStatus(message: String)
    fun clearFocusAndContext()
    fun openContextMenu(menu: ContextMenu)
    fun setTooltip(value: String)
}
