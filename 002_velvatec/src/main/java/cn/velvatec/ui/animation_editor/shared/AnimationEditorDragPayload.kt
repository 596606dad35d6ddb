/*
 * Describes what is being dragged inside the editor. It can be an action, an animation, a reaction
 * table, a library notification, or an existing action notification node.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.AnimationEditorNotificationTransfer
import java.util.UUID

internal sealed interface AnimationEditorDragPayload {
    data class ActionAsset(val actionId: String) : AnimationEditorDragPayload
    data class AnimationAsset(val animationName: String) : AnimationEditorDragPayload
    data class ReactionTable(val tableId: String) : AnimationEditorDragPayload
    data class NotificationLibrary(val transfer: AnimationEditorNotificationTransfer) : AnimationEditorDragPayload
    /**
     * Carries the node along with the scrub time and dirty flag captured before the drag began.
     */
    data class ActionNotification(
        val nodeGuid: UUID,
        val scrubTimeBefore: Float,
        val dirtyBefore: Boolean
    ) : AnimationEditorDragPayload
}
