/*
 * Action library entry identified solely by its action ID.
 */
package cn.velvatec.action.editor.animation

data class AnimationEditorActionItem(
    val id: String
)
