/*
 * Gives components shared access to the document, field and button coordinators, and to the
 * screen's status, focus, tooltip and context-menu calls.
 */
package cn.velvatec.ui.animation_editor

interface AnimationEditorComponentHost {
    val document: AnimationEditorDocument
    val fields: AnimationEditorFieldCoordinator
    val buttons: AnimationEditorButtonRegistry

    fun showStatus(message: String)
    fun clearFocusAndContext()
    fun openContextMenu(menu: ContextMenu)
    fun setTooltip(value: String)
}
