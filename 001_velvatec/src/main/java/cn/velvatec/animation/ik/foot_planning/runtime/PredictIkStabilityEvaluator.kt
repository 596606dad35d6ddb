package cn.velvatec.animation.ik.foot_planning.runtime

import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import net.minecraft.world.phys.Vec3

/** Judges whether the body stays balanced if [candidateLiftedEffectorId] lifts off. */
interface PredictIkStabilityEvaluator {
    /**
     * A null candidate means no foot is being lifted.
     */
    fun evaluate(
        groundedContacts: Collection<PredictIkSupportContact>,
        candidateLiftedEffectorId: PredictIkEffectorId?,
        bodyCenterOfMassWorld: Vec3,
    ): PredictIkStabilityEvaluation
}

/** A foot on the ground, at [pointWorld]. */
data class PredictIkSupportContact(
    val effectorId: PredictIkEffectorId,
    val pointWorld: Vec3,
)

/**
 * [PredictIkStabilityEvaluation.stable] is carried apart from this state, so how MARGINAL maps
 * onto it is up to the evaluator.
 */
enum class PredictIkStabilityState { STABLE, MARGINAL, UNSTABLE }

/** The outcome of one balance check, with the support polygon and distance it was judged by. */
data class PredictIkStabilityEvaluation(
    val state: PredictIkStabilityState,
    val reason: String,
    val stable: Boolean,
    val candidateLiftedEffectorId: PredictIkEffectorId?,
    val groundedEffectorIds: Set<PredictIkEffectorId>,
    val supportPolygonPointsWorld: List<Vec3> = emptyList(),
    val bodyCenterOfMassWorld: Vec3,
    val distanceToSupportPolygon: Double? = null,
)
