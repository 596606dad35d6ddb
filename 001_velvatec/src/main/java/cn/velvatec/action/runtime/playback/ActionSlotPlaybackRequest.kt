/*
 * Immutable description of one queued playback of an action on a slot. The mailbox routes it by
 * slotId, deduplicates it by its trimmed requestId, and searches for it by packId and actionId.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.action.trigger.event.ActionEventPayload
import java.util.UUID

data class ActionSlotPlaybackRequest(
    val requestId: String,
    val actionId: String,
    val packId: String,
    val slotId: String,
    val sequence: Long,
    val startingSectionName: String = "",
    val tagRules: ActionTagRuleAsset = ActionTagRuleAsset(),
    val eventPayload: ActionEventPayload? = null,
    val resolvedSegmentAnimations: Map<UUID, String> = emptyMap(),
    val syncBeforePlayback: Boolean = false
)
