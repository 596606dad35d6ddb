/*
 * Keeps the predict-IK planner's mutable state across queries: the active body plan with its
 * adjacency graph, profile bookkeeping, support segments and per-effector reservations.
 * configureBodyPlan swaps in a deduplicated plan, rebuilds the graph from it, drops reservations
 * of effectors that are gone and creates default ones for new effectors. The two allocators hand
 * out increasing support ids and assignment generations from their counters. clearProfile discards
 * only the current profile's segments and anchor, while clear also resets the counters, gait
 * policy, evaluator and reservations.
 */
package cn.velvatec.animation.ik.foot_planning.runtime

import cn.velvatec.animation.ik.foot_planning.model.PredictIkBodyPlan
import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorAdjacencyGraph
import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorSpec
import cn.velvatec.animation.ik.foot_planning.model.PredictIkPlannedFootstep
import cn.velvatec.animation.ik.foot_planning.model.PredictIkSupportSegment
import net.minecraft.world.phys.Vec3

/**
 * predict-IK 规划器的统一内部状态容器。
 *
 * 这里保存规划器要推进的状态：profile 版本、support segment、assignment 计数器，
 * 以及每个 effector 的 reservation。
 */
class PredictIkPlannerRuntime {
    /**
     * Starts as the default biped and changes only through configureBodyPlan, which also rebuilds
     * adjacencyGraph so the two stay consistent.
     */
    var bodyPlan: PredictIkBodyPlan = PredictIkBodyPlan.defaultBiped()
        private set

    /**
     * Must be declared after bodyPlan, because Kotlin runs property initializers in declaration
     * order and this one reads bodyPlan.
     */
    private var adjacencyGraph: PredictIkEffectorAdjacencyGraph = PredictIkEffectorAdjacencyGraph.from(bodyPlan)

    var profileVersion: Long = 0L

    var lastProfileBuildTick: Long = Long.MIN_VALUE

    var nextSupportOrdinal: Long = 0L

    var nextAssignmentGeneration: Long = 0L

    var anchorGround: Vec3? = null

    var supportSegments: List<PredictIkSupportSegment> = emptyList()

    var lastRebuildReason: String? = null

    var conflictResolutionReason: String? = null

    /**
     * 运行时实际使用的步态 policy 标识。
     */
    var activeGaitPolicyId: String = "biped"

    /**
     * support-polygon 稳定性判定器。
     */
    var stabilityEvaluator: PredictIkStabilityEvaluator = PredictIkSupportPolygonStabilityEvaluator()

    /**
     * 按 effector 保存的 reservation，在多次 query 间保留。
     */
    val reservations: MutableMap<PredictIkEffectorId, PredictIkPlannedFootstep> = linkedMapOf()

    fun configureBodyPlan(nextBodyPlan: PredictIkBodyPlan) {
        val normalized = nextBodyPlan.withoutDuplicateEffectors()
        // A plan with no effectors is ignored, so the previous plan stays active. An equal plan
        // returns early, leaving the graph and reservations untouched.
        if (normalized.effectors.isEmpty() || normalized == bodyPlan) {
            return
        }

        bodyPlan = normalized
        adjacencyGraph = PredictIkEffectorAdjacencyGraph.from(normalized)

        // 只修剪已下线 effector 的 reservation，并为每个当前 effector 确保存在 reservation。
        val liveEffectorIds = normalized.effectorIds()
        // Removing keys through the keys view also removes their map entries. Existing
        // reservations for surviving effectors keep their state.
        reservations.keys.retainAll(liveEffectorIds)
        normalized.effectors.forEach { effector ->
            reservationFor(effector.effectorId)
        }
    }

    fun effectorSpec(effectorId: PredictIkEffectorId): PredictIkEffectorSpec? {
        return bodyPlan.effectorSpec(effectorId)
    }

    fun adjacencyGraph(): PredictIkEffectorAdjacencyGraph {
        return adjacencyGraph
    }

    fun reservationFor(effectorId: PredictIkEffectorId): PredictIkPlannedFootstep {
        // Creates and stores a default footstep on first access, so callers always get a non-null
        // reservation.
        return reservations.getOrPut(effectorId) { PredictIkPlannedFootstep(effectorId = effectorId) }
    }

    /**
     * Returns the current ordinal before advancing it: on a fresh runtime the first call yields
     * "support_0" and leaves the counter at 1.
     */
    fun allocateSupportId(): String {
        val ordinal = nextSupportOrdinal
        nextSupportOrdinal += 1L
        return "support_" + ordinal
    }

    /**
     * Post-increment: the first call returns 0, the next returns 1.
     */
    fun allocateAssignmentGeneration(): Long {
        val generation = nextAssignmentGeneration
        nextAssignmentGeneration += 1L
        return generation
    }

    /**
     * Keeps profileVersion, the counters and the reservations, so ids and generations continue
     * across a profile rebuild.
     */
    fun clearProfile(reason: String? = null) {
        supportSegments = emptyList()
        anchorGround = null
        lastRebuildReason = reason
        conflictResolutionReason = null
    }

    fun clear(reason: String? = null) {
        clearProfile(reason)
        profileVersion = 0L
        lastProfileBuildTick = Long.MIN_VALUE
        nextSupportOrdinal = 0L
        nextAssignmentGeneration = 0L
        activeGaitPolicyId = "biped"
        stabilityEvaluator = PredictIkSupportPolygonStabilityEvaluator()
        reservations.clear()
    }
}
