/*
 * Describes one animation clip inside an action, with its start time, playback speed multiplier
 * and optional reaction table.
 */
package cn.velvatec.action.asset

import java.util.UUID

data class ActionAnimationSegment(
    val id: UUID = UUID.randomUUID(),
    val animationName: String = "",
    val reactionTableId: String? = null,
    val startTime: Double = 0.0,
    val speedMultiplier: Double = 1.0
) {
    /**
     * Null, empty and whitespace-only ids all count as having no reaction table.
     */
    val usesReactionTable: Boolean
        get() = !reactionTableId.isNullOrBlank()
}
