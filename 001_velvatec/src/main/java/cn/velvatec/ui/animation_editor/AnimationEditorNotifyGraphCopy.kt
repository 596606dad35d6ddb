/*
 * Pairs source and target refs with optional action id and source JSON.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorNotifyGraphCopy(
    val actionId: String?,
    val sourceRef: String,
    val targetRef: String,
    val sourceJson: String?
)
