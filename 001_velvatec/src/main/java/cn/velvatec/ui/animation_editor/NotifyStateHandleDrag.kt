package cn.velvatec.ui.animation_editor

import java.util.UUID

/** A resize handle of a notify state being dragged. */
data class NotifyStateHandleDrag(
    val nodeGuid: UUID,
    val edge: NotifyStateHandleEdge,
)
