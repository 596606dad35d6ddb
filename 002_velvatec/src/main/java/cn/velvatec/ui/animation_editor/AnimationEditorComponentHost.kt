/*
 * Gives editor components the shared document, field coordinator and button registry, plus hooks
 * to show a status message, clear focus and context, open a context menu and set the tooltip.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.ui.animation_editor.AnimationEditorDocument
import cn.velvatec.ui.animation_editor.AnimationEditorFieldCoordinator
import cn.velvatec.ui.animation_editor.AnimationEditorButtonRegistry
import cn.velvatec.ui.animation_editor.ContextMenu

internal interface AnimationEditorComponentHost {
    val document: AnimationEditorDocument
    val fields: AnimationEditorFieldCoordinator
    val buttons: AnimationEditorButtonRegistry
    fun showStatus(message: String)
    fun clearFocusAndContext()
    fun openContextMenu(menu: ContextMenu)
    fun setTooltip(value: String)
}
