/*
 * The result of importing a notification: the resulting node and a nullable id of a created
 * action.
 */
package cn.velvatec.action.editor.animation

import cn.velvatec.ui.animation_editor.AnimationEditorNotifyNode

data class AnimationEditorActionNotificationImportResult(
    val node: AnimationEditorNotifyNode,
    val createdActionId: String?,
)
