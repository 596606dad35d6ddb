/*
 * Models where a notification drag began: a library entry wrapping a transfer, or an existing
 * action entry identified by its node GUID.
 */
package cn.velvatec.ui.animation_editor

import java.util.UUID

/**
 * The two sources that can initiate timeline-contained notification drag.
 */
internal sealed interface AnimationEditorNotificationDragSource {
    val displayName: String

    data class LibraryEntry(
        val transfer: AnimationEditorNotificationTransfer,
    ) : AnimationEditorNotificationDragSource {
        /**
         * Copied once from the transfer when the entry is constructed.
         */
        override val displayName: String = transfer.displayName
    }

    data class ActionEntry(
        val nodeGuid: UUID,
        override val displayName: String,
        val scrubTime: Float,
        val dirty: Boolean,
    ) : AnimationEditorNotificationDragSource
}
