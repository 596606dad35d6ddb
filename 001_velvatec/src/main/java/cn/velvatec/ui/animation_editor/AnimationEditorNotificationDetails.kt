/*
 * Bundles a notification item and a notify node as one value.
 */
package cn.velvatec.ui.animation_editor

internal data class AnimationEditorNotificationDetails(
    val item: AnimationEditorNotificationItem,
    val node: AnimationEditorNotifyNode,
)
