package cn.velvatec.ui.animation_editor

import java.util.UUID

/**
 * Which end of a notify state a resize handle moves.
 */
enum class NotifyStateHandleEdge {
    /**
     * There are two edges only, and a handle hit names exactly one.
     */
    START,
    END,
}

/**
 * A drawn resize handle of a notify state, for hit testing.
 */
data class NotifyStateHandleHit(
    val nodeGuid: UUID,
    val edge: NotifyStateHandleEdge,
    val rect: Rect,
)
