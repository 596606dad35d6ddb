package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import cn.velvatec.animation.ik.foot_planning.model.PredictIkSupportSegment
import cn.velvatec.animation.ik.foot_planning.planning.PredictIkSupportSelection
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkAuthorityPhase
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkEffectorRuntime
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkPlannerRuntime
import cn.velvatec.animation_graph.execution.GraphContext
import java.util.Locale
import kotlin.math.sqrt
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/*
 * The swing lock of predict-IK support selection: when a foot launches a swing, the support, the
 * landing target and the preferred distance it launched with are kept (the launch snapshot) and
 * hold for the rest of that swing, so the foot does not retarget in mid-air. The snapshot is
 * dropped once the swing is over or the foot has passed its target.
 */

/** A swing that started before this frame and still goes on. */
private fun continuesSwing(authorityPhase: PredictIkAuthorityPhase, wasInSwing: Boolean): Boolean =
    wasInSwing && authorityPhase == PredictIkAuthorityPhase.SWING

/** The ground the foot launched its swing from while it swings; otherwise [fallback]. */
internal fun resolvePredictIkSupportGroundAnchor(runtime: PredictIkEffectorRuntime, fallback: Vec3): Vec3 =
    runtime.pathLaunchWorld ?: fallback

/**
 * Drops the launch snapshot when it is used up: the foot no longer swings (or did not swing
 * before this frame, so the snapshot is from an earlier swing), or it has reached or passed the
 * launch target along [forwardDirWorld].
 */
internal fun invalidatePredictIkConsumedSwingLaunchSnapshot(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwingBeforeEvaluation: Boolean,
    currentFootWorld: Vec3,
    forwardDirWorld: Vec3,
) {
    val target = runtime.swingLaunchTargetGroundWorld
    // Planar dot product of (target − foot) with forward; zero or less means the foot is level
    // with or beyond the target. Example: forward (0,0,1), target z=5, foot z=5.2 gives −0.2, so
    // passed. Y is ignored.
    val passedTarget = target != null &&
        (target.x - currentFootWorld.x) * forwardDirWorld.x + (target.z - currentFootWorld.z) * forwardDirWorld.z <= 0.0
    // The snapshot survives only while the same swing goes on and the target is still ahead;
    // otherwise all four fields are cleared together, so no stale piece outlives the rest.
    if (continuesSwing(authorityPhase, wasInSwingBeforeEvaluation) && !passedTarget) return
    runtime.pathLaunchWorld = null
    runtime.swingLaunchTargetGroundWorld = null
    runtime.swingLaunchSupportId = null
    runtime.swingLaunchPreferredForwardDistance = null
}

/** During a continuing swing the distance captured at launch; otherwise the live one. */
internal fun resolvePredictIkSwingStablePreferredDistance(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwingBeforeEvaluation: Boolean,
    livePreferredDistance: Double?,
): Double? =
    if (continuesSwing(authorityPhase, wasInSwingBeforeEvaluation)) {
        // A snapshot that stored no distance falls back to the live one.
        runtime.swingLaunchPreferredForwardDistance ?: livePreferredDistance
    } else {
        livePreferredDistance
    }

/**
 * During a continuing swing the support the foot launched toward, when the planner still has it;
 * otherwise the live [selection].
 */
internal fun resolvePredictIkSwingLockedSupportSelection(
    planner: PredictIkPlannerRuntime,
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    selection: PredictIkSupportSelection,
): PredictIkSupportSelection {
    if (!continuesSwing(authorityPhase, wasInSwing)) return selection
    val lockedId = runtime.swingLaunchSupportId ?: return selection
    // When the planner no longer lists the locked support, the lock gives way to the live
    // selection.
    val locked = planner.supportSegments.firstOrNull { it.supportId == lockedId } ?: return selection
    // The same instance is returned when nothing changes, so the conflict reason is only rewritten
    // when the lock actually overrides.
    if (locked == selection.selectedSupport) return selection
    return selection.copy(selectedSupport = locked, conflictResolutionReason = "swing_locked_support")
}

/**
 * The launch target while a continuing swing keeps its launch support; null when the lock does
 * not apply and the live target is used.
 */
internal fun resolvePredictIkSwingLockedTargetGround(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    selectedSupport: PredictIkSupportSegment?,
): Vec3? {
    if (!continuesSwing(authorityPhase, wasInSwing)) return null
    // The launch target belongs to the launch support only; any other selected support uses the
    // live target.
    if (selectedSupport == null || selectedSupport.supportId != runtime.swingLaunchSupportId) return null
    return runtime.swingLaunchTargetGroundWorld
}

/**
 * Captures the launch snapshot when a swing starts (the foot swings and holds no snapshot yet):
 * the support, target and distance chosen this frame, launched from where the foot last landed.
 * Outside a swing the snapshot is cleared.
 */
internal fun syncPredictIkSwingLaunchSnapshot(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    support: PredictIkSupportSegment?,
    targetGround: Vec3?,
    preferredDistance: Double?,
) {
    // Any phase but SWING clears the snapshot, so every swing captures its own.
    if (authorityPhase != PredictIkAuthorityPhase.SWING) {
        runtime.pathLaunchWorld = null
        runtime.swingLaunchTargetGroundWorld = null
        runtime.swingLaunchSupportId = null
        runtime.swingLaunchPreferredForwardDistance = null
        return
    }
    // Mid-swing with a snapshot held, it is never overwritten. A swing that has just begun
    // captures again even if an older snapshot is still there.
    if (wasInSwing && runtime.swingLaunchSupportId != null) return
    // Without both a support and a target nothing is captured, and the capture is retried on the
    // following frames of the swing.
    if (support == null || targetGround == null) return
    runtime.pathLaunchWorld = runtime.lastEndGroundWorld
    runtime.swingLaunchSupportId = support.supportId
    runtime.swingLaunchTargetGroundWorld = targetGround
    runtime.swingLaunchPreferredForwardDistance = preferredDistance
}

/** A committed step: a continuing swing whose assigned support is the one it launched toward. */
internal fun shouldPreservePredictIkCommittedStepAssignment(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
): Boolean =
    continuesSwing(authorityPhase, wasInSwing) &&
        runtime.assignedSupportId != null &&
        runtime.assignedSupportId == runtime.swingLaunchSupportId

/** Writes the effector's current assignment back into the planner's reservation unchanged. */
internal fun preservePredictIkCommittedPlannerReservation(
    planner: PredictIkPlannerRuntime,
    runtime: PredictIkEffectorRuntime,
    preferredDistance: Double?,
) {
    planner.reservationFor(runtime.effectorId).let { reservation ->
        reservation.supportId = runtime.assignedSupportId
        reservation.targetGround = runtime.plannedTargetGround
        reservation.profileVersion = planner.profileVersion
        reservation.assignmentGeneration = runtime.assignmentGeneration
        // The distance last requested wins over the passed one, so a committed step keeps the
        // distance it was requested with.
        reservation.preferredForwardDistance = runtime.lastRequestedForwardDistance ?: preferredDistance
    }
}

internal fun currentLivingEntity(context: GraphContext): LivingEntity? = context.animatable.animatable as? LivingEntity

/**
 * Seconds until the effector's next step from the animation curve "spark_next_step_time_<id>";
 * null when the clip has no such curve. Negative values read as 0.
 */
internal fun resolvePredictIkCurveNextStepTime(context: GraphContext, effectorId: PredictIkEffectorId): Double? {
    // Lowercased with Locale.ROOT so the curve key does not depend on the default locale.
    val value = context.curves["spark_next_step_time_${effectorId.value.lowercase(Locale.ROOT)}"] ?: return null
    // A NaN or infinite curve value counts as no curve, so the caller uses its fallback time.
    return if (value.isFinite()) value.coerceAtLeast(0f).toDouble() else null
}

/**
 * How far the animation carries the foot in its next step: the graph's published
 * "step_target_next_step_distance" when positive, otherwise the entity's planar speed times the
 * time until the next step (curve first, [fallbackNextStepTimeSec] otherwise). Null when neither
 * gives a positive distance.
 */
internal fun resolvePredictIkAnimatedStepDistance(
    context: GraphContext,
    effectorId: PredictIkEffectorId,
    fallbackNextStepTimeSec: Float,
): Double? {
    val published = (context.getGraphParameter("step_target_next_step_distance") as? Number)?.toDouble()
    // A published distance that is non-finite, zero or negative is ignored.
    if (published != null && published.isFinite() && published > 0.0) return published
    val nextStepSec = resolvePredictIkCurveNextStepTime(context, effectorId) ?: fallbackNextStepTimeSec.toDouble()
    // No velocity means no estimate, even when a curve time exists.
    val velocity = context.entityVelocity ?: return null
    // Entity velocity is in blocks per game tick.
    val planarSpeedPerSec = sqrt(velocity.x * velocity.x + velocity.z * velocity.z) * 20.0
    // Example: velocity (0.1, y, 0) per tick gives 2 blocks/s; with 0.5 s to the next step the
    // distance is 1.0.
    val distance = planarSpeedPerSec * nextStepSec
    // A standing entity gives 0 and so null.
    return distance.takeIf { it.isFinite() && it > 0.0 }
}
