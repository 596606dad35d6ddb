/*
 * Holds an action's id, plus a display name that defaults to that id.
 */
package cn.velvatec.action.editor.animation

data class AnimationEditorActionItem(
    val id: String,
    val displayName: String = id,
)
