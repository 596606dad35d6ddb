/*
 * Holds the outcome of one planner frame as an immutable value. It carries the primary effector
 * with its support segment, ground target and rebuild reason. It also carries optional selection
 * and stability data, plus per-effector results keyed by effector id.
 */
package cn.velvatec.animation.ik.foot_planning.model

import cn.velvatec.animation.ik.foot_planning.planning.PredictIkSupportSelection
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkStabilityEvaluation
import net.minecraft.world.phys.Vec3

/**
 * Callers must supply effectorId, support, targetGround and rebuildReason. assignmentGeneration
 * and pathVersion default to Long.MIN_VALUE, the smallest Long, and mode defaults to LOCOMOTION.
 */
data class PredictIkPlannerFrameResult(
    val effectorId: PredictIkEffectorId,
    val support: PredictIkSupportSegment?,
    val targetGround: Vec3?,
    val rebuildReason: String?,
    val blockedSupportIds: Set<String> = emptySet(),
    val selection: PredictIkSupportSelection? = null,
    val orderedEffectorIds: List<PredictIkEffectorId> = emptyList(),
    val canLift: Boolean = true,
    val stability: PredictIkStabilityEvaluation? = null,
    val assignmentGeneration: Long = Long.MIN_VALUE,
    val pathVersion: Long = Long.MIN_VALUE,
    val mode: PredictIkPlannerMode = PredictIkPlannerMode.LOCOMOTION,
    val resultsByEffector: Map<PredictIkEffectorId, PredictIkPlannerEffectorFrameResult> = emptyMap(),
)
