package cn.velvatec.animation.ik.foot_planning.planning

import cn.velvatec.animation.ik.foot_planning.model.PredictIkPlannerEffectorFrameResult
import cn.velvatec.animation.ik.foot_planning.model.PredictIkPlannerFrameInput
import cn.velvatec.animation.ik.foot_planning.model.PredictIkPlannerFrameResult
import cn.velvatec.animation.ik.foot_planning.model.PredictIkPlannerMode
import cn.velvatec.animation.ik.foot_planning.model.PredictIkSupportSegment
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkPlannerRuntime
import net.minecraft.world.phys.Vec3
import kotlin.math.sqrt

/**
 * One frame of support planning for one effector over the [planner]'s shared support segments:
 * orders the effectors by the active gait policy, asks it whether this one may lift, and selects
 * the forward support and its landing point. It only reads and reports; the caller assigns the
 * reservation (assignPlannerSupport / clearPlannerReservation).
 */
class PredictIkPlanner(private val planner: PredictIkPlannerRuntime) {

    fun step(input: PredictIkPlannerFrameInput): PredictIkPlannerFrameResult {
        val runtime = input.runtime
        // The policy is looked up on every step, so a change of the active policy applies from the
        // next call.
        val gaitPolicy = resolvePredictIkGaitPolicy(planner.activeGaitPolicyId)
        // This effector comes first, and its copies among the others are dropped, so the policy
        // does not count it twice.
        val effectors = listOf(runtime) + input.otherRuntimes.filterNot { it.effectorId == runtime.effectorId }
        // The ordering is only reported; it does not affect which support is chosen here.
        val orderedEffectorIds = gaitPolicy.orderEffectors(effectors).map { it.effectorId }
        val canLift = gaitPolicy.canLift(planner, runtime, effectors)
        // Without a planned start ground, the foot's current world position is the start.
        val startGround = input.startGround ?: input.currentFootWorld
        val forwardDirWorld = input.forwardDirWorld

        // Branches are checked in order. Hold comes before the lift check, so a held foot keeps
        // its support even when the gait forbids lifting. Disabled or missing inputs always give
        // no support.
        val selection: PredictIkSupportSelection = when {
            input.mode == PredictIkPlannerMode.DISABLED ->
                PredictIkSupportSelection(selectedSupport = null, conflictResolutionReason = "planner_disabled")
            startGround == null || forwardDirWorld == null ->
                PredictIkSupportSelection(selectedSupport = null, conflictResolutionReason = "missing_start_or_forward")
            // A held foot, or one that may not be reassigned, keeps the support it has while that
            // support still exists.
            input.mode == PredictIkPlannerMode.HOLD || !input.allowAssignment -> PredictIkSupportSelection(
                selectedSupport = planner.supportSegments.firstOrNull { it.supportId == runtime.assignedSupportId },
                conflictResolutionReason = "hold_assignment",
            )
            // Root-motion takeover overrides a blocked lift, and selection still runs.
            !canLift && !input.rootMotionTakeoverActive ->
                PredictIkSupportSelection(selectedSupport = null, conflictResolutionReason = "gait_lift_blocked")
            else -> evaluateSharedPredictIkSupportSelection(
                planner = planner,
                startGround = startGround,
                forwardDirWorld = forwardDirWorld,
                runtime = runtime,
                otherRuntimes = input.otherRuntimes,
                preferredForwardDistance = input.preferredDistance,
                gaitPolicy = gaitPolicy,
            )
        }
        val support = selection.selectedSupport
        // A held support also gets a landing point, computed from this frame's start and
        // direction.
        val targetGround = if (support != null && startGround != null && forwardDirWorld != null) {
            resolveTargetGround(support, startGround, forwardDirWorld, input.preferredDistance)
        } else {
            null
        }
        // This per-effector result repeats the frame result's fields, and the map holds only this
        // effector.
        val effectorResult = PredictIkPlannerEffectorFrameResult(
            effectorId = input.effectorId,
            support = support,
            targetGround = targetGround,
            rebuildReason = planner.lastRebuildReason,
            blockedSupportIds = selection.blockedSupportIds,
            selection = selection,
            canLift = canLift,
            assignmentGeneration = runtime.assignmentGeneration,
            mode = input.mode,
        )
        return PredictIkPlannerFrameResult(
            effectorId = input.effectorId,
            support = support,
            targetGround = targetGround,
            rebuildReason = planner.lastRebuildReason,
            blockedSupportIds = selection.blockedSupportIds,
            selection = selection,
            orderedEffectorIds = orderedEffectorIds,
            canLift = canLift,
            assignmentGeneration = runtime.assignmentGeneration,
            mode = input.mode,
            resultsByEffector = mapOf(input.effectorId to effectorResult),
        )
    }

    /**
     * The landing point on [support]: its S (the preferred distance clamped into the segment, else
     * its middle) along the planar forward direction from the planner's anchor, at the support's
     * height. Without an anchor or a planar direction, the support's centre.
     */
    private fun resolveTargetGround(
        support: PredictIkSupportSegment,
        startGround: Vec3,
        forwardDirWorld: Vec3,
        preferredDistance: Double?,
    ): Vec3 {
        val anchor = planner.anchorGround ?: return support.centerGround
        // Only the horizontal part of the direction counts. A near-vertical direction, with planar
        // length at most 1e-4, gives no heading.
        val planarLength = sqrt(forwardDirWorld.x * forwardDirWorld.x + forwardDirWorld.z * forwardDirWorld.z)
        if (!planarLength.isFinite() || planarLength <= 1.0e-4) return support.centerGround
        val targetS = resolvePredictIkSupportTargetS(anchor, startGround, forwardDirWorld, support, preferredDistance)
        // The direction is normalised in the plane, so targetS is a distance in blocks. Example:
        // anchor x 0, z 0, direction (3, 1, 4), S 2 give x 1.2, z 1.6 at the support's Y.
        return Vec3(
            anchor.x + forwardDirWorld.x / planarLength * targetS,
            support.supportY,
            anchor.z + forwardDirWorld.z / planarLength * targetS,
        )
    }
}
