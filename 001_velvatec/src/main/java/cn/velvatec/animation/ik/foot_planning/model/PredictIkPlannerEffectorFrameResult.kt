/*
 * Holds one frame's planning output for a single effector: the chosen support segment and ground
 * target, either of which may be null, plus selection, stability, lift and versioning details for
 * later use.
 */
package cn.velvatec.animation.ik.foot_planning.model

import cn.velvatec.animation.ik.foot_planning.planning.PredictIkSupportSelection
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkStabilityEvaluation
import net.minecraft.world.phys.Vec3

/**
 * Only the first four fields must be passed; the rest default to an empty set, nulls, true,
 * Long.MIN_VALUE counters and LOCOMOTION mode, and data-class equality compares all eleven fields.
 */
data class PredictIkPlannerEffectorFrameResult(
    val effectorId: PredictIkEffectorId,
    val support: PredictIkSupportSegment?,
    val targetGround: Vec3?,
    val rebuildReason: String?,
    val blockedSupportIds: Set<String> = emptySet(),
    val selection: PredictIkSupportSelection? = null,
    val canLift: Boolean = true,
    val stability: PredictIkStabilityEvaluation? = null,
    val assignmentGeneration: Long = Long.MIN_VALUE,
    val pathVersion: Long = Long.MIN_VALUE,
    val mode: PredictIkPlannerMode = PredictIkPlannerMode.LOCOMOTION
)
