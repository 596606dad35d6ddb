/*
 * Describes what is dragged in the animation editor. ActionNotification carries the scrub time and
 * dirty flag from before the drag, the two values rollbackExternalWindowDrag takes.
 */
package cn.velvatec.ui.animation_editor

import java.util.UUID

sealed interface AnimationEditorDragPayload {
    data class AnimationAsset(val animationName: String) : AnimationEditorDragPayload
    data class ReactionTable(val tableId: String) : AnimationEditorDragPayload
    data class NotificationLibrary(val transfer: AnimationEditorNotificationTransfer) : AnimationEditorDragPayload
    data class ActionNotification(
        val nodeGuid: UUID,
        val scrubTimeBefore: Float,
        val dirtyBefore: Boolean
    ) : AnimationEditorDragPayload
}
