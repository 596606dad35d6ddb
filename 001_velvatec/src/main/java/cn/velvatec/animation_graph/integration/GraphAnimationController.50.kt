package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Open so subclasses can extend it; holds only the entity manager and resource provider given at
 * construction, plus the two private state shapes for predictive IK takeover and prealignment.
 */
open class GraphAnimationController(
    private val entityManager: GraphEntityManager,
    private val resourceProvider: IResourceProvider
) {

    // Candidate state for handing an effector over to predictive IK along a tracked path.
    private data class PredictIkTakeoverCandidate(
        val effectorId: String,
        val pathVersion: Long,
        val pathSignature: Long,
        val targetSignature: Long,
        val trackPoints: List<Vec3>,
        val totalPlanarDistance: Double,
        val remainingSwingSec: Double,
        val initialPlanarDistance: Double,
        val targetPlanarSpeed: Double,
        val genericStairDescentPhaseDurationSec: Double? = null,
        val inputYawDeg: Float?
    )

    // Settings and per-tick state used for predictive IK prealignment.
    private data class PredictIkPrealignContext(
        val graph: ParallelGraphInstance,
        val living: LivingEntity,
        val detectionDistance: Double,
        val pathStartDistance: Double,
        val rootMotionScaleMin: Float,
        val rootMotionScaleMax: Float,
        val rootMotionScaleDeadZone: Float,
        val phaseMinSpeed: Double,
        val lockGraceTicks: Int,
        val deltaTimeSec: Double,
        val currentSpeed: Double,
        val stableApproachSpeed: Double
    )

}
