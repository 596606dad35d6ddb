package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.animation.AnimationEditorActionItem

/**
 * Rows of the action browser list: either a category header or a single action entry.
 */
sealed interface AnimationEditorActionBrowserRow {
    /**
     * Header row; actionCount and expanded drive its display, and editable defaults to true unless
     * set false.
     */
    data class Category(
        val key: String,
        val label: String,
        val actionCount: Int,
        val expanded: Boolean,
        val editable: Boolean = true
    ) : AnimationEditorActionBrowserRow

    /** One action; grouped when it is listed under a category header. */
    data class Action(val item: AnimationEditorActionItem, val grouped: Boolean = false) : AnimationEditorActionBrowserRow
}
