package cn.velvatec.animation.ik.foot_planning.planning

import cn.velvatec.animation.ik.foot_planning.model.PredictIkSupportSegment

/**
 * The support a foot was given this frame (null when none), with the forward candidates it was
 * chosen from, those left after blocking, the blocked ids, and why a conflict was resolved.
 */
data class PredictIkSupportSelection(
    val selectedSupport: PredictIkSupportSegment?,
    val forwardCandidates: List<PredictIkSupportSegment> = emptyList(),
    val unblockedForwardCandidates: List<PredictIkSupportSegment> = emptyList(),
    val blockedSupportIds: Set<String> = emptySet(),
    val conflictResolutionReason: String? = null,
)
