package cn.velvatec.ui.animation_editor

import java.util.UUID

/**
 * Where a notify node was drawn on the timeline, for hit testing.
 */
data class NodeHitRect(
    val nodeGuid: UUID,
    val rect: Rect,
)
