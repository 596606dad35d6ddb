/*
 * Shared helpers for gait policies that decide which effectors may lift and where they may land.
 * blockedSupportIds gathers the supports that other effectors hold, whether assigned or reserved
 * through the planner. priorityOrder and phaseOrder give the order in which subclasses process
 * effectors. The two lift checks tell whether a neighbor or an effector in the same phase group is
 * still swinging, judged by its remaining unlockNextStepTime.
 */
package cn.velvatec.animation.ik.foot_planning.planning

import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkEffectorRuntime
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkPlannerRuntime

abstract class PredictIkBaseGaitPolicy(
    final override val id: String,
) : PredictIkGaitPolicy {

    override fun blockedSupportIds(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>,
    ): Set<String> = buildSet {
        // Each other effector adds both its current assignment and its planner reservation, and
        // the set merges duplicates; the effector being planned is skipped, so its own support is
        // never blocked.
        effectors.forEach { other ->
            if (other.effectorId == runtime.effectorId) {
                return@forEach
            }
            other.assignedSupportId?.let(::add)
            planner.reservationFor(other.effectorId).supportId?.let(::add)
        }
    }

    /**
     * Sorts with the preferred lead first, but only if it is present in effectors, then by
     * ascending spec.priority, then by id value; for example, priorities 2, 1, 1 with lead on the
     * priority-2 effector give lead, then the two priority-1 effectors in id order.
     */
    protected fun priorityOrder(
        effectors: Collection<PredictIkEffectorRuntime>,
        preferredLeadEffectorId: PredictIkEffectorId?,
    ): List<PredictIkEffectorRuntime> {
        val runtimes = effectors.toList()
        if (runtimes.isEmpty()) {
            return emptyList()
        }
        val preferredLead = preferredLeadEffectorId?.let { effectorId ->
            runtimes.firstOrNull { it.effectorId == effectorId }
        }
        return runtimes.sortedWith(
            compareBy<PredictIkEffectorRuntime> {
                if (preferredLead != null && it.effectorId == preferredLead.effectorId) 0 else 1
            }.thenBy { it.spec.priority }
                .thenBy { it.effectorId.value }
        )
    }

    /**
     * Groups effectors by phaseGroup, where a null group sorts as the empty string and so comes
     * before named groups, then applies lead, priority and id inside each group.
     */
    protected fun phaseOrder(
        effectors: Collection<PredictIkEffectorRuntime>,
        preferredLeadEffectorId: PredictIkEffectorId?,
    ): List<PredictIkEffectorRuntime> {
        return priorityOrder(effectors, preferredLeadEffectorId)
            .sortedWith(
                compareBy<PredictIkEffectorRuntime> { it.spec.phaseGroup ?: "" }
                    .thenBy { if (it.effectorId == preferredLeadEffectorId) 0 else 1 }
                    .thenBy { it.spec.priority }
                    .thenBy { it.effectorId.value }
            )
    }

    protected fun hasAdjacentLiftInProgress(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>,
    ): Boolean {
        // An effector with no neighbors can never be held back by this check.
        val adjacent = planner.adjacencyGraph().neighbors(runtime.effectorId)
        if (adjacent.isEmpty()) {
            return false
        }
        return effectors.any { other ->
            other.effectorId in adjacent &&
                other.effectorId != runtime.effectorId &&
                other.unlockNextStepTime > GAIT_SWING_EPSILON
        }
    }

    protected fun hasSamePhaseLiftInProgress(
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>,
    ): Boolean {
        // A null or blank group means the effector shares a phase with nobody.
        val phaseGroup = runtime.spec.phaseGroup
        if (phaseGroup.isNullOrBlank()) {
            return false
        }
        return effectors.any { other ->
            other.effectorId != runtime.effectorId &&
                other.spec.phaseGroup == phaseGroup &&
                other.unlockNextStepTime > GAIT_SWING_EPSILON
        }
    }

    companion object {
        // Remaining swing lock time above which an effector counts as still lifting.
        private const val GAIT_SWING_EPSILON = 1.0e-3f
    }
}
