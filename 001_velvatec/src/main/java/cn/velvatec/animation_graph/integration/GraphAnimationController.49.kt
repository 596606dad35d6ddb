package cn.velvatec.animation_graph.integration

import net.minecraft.world.phys.Vec3

/**
 * Holds one animation graph together with its path, id and a default speed multiplier that applies
 * unless a caller supplies a different one.
 */
internal class GraphAnimationController(
    private val graphPath: String,
    private val graph: AnimationGraph,
    private val graphId: String,
    private val defaultSpeedMultiplier: Float = 1f,
) {

    // Data holders for the IK pre-start alignment of a foot target and the root motion lock state.
    private data class PredictIkPreStartAlignTarget(
        val side: String,
        val targetGround: Vec3,
        val startGround: Vec3,
        val remainingForwardDistance: Double,
        val heightDelta: Double,
        val source: String = "foot_target"
    )

    /**
     * Only the landing time, grace ticks, grounds, height delta and distance fields are mutable,
     * so one lock state is updated in place while its side, foot and initial landing time stay
     * fixed.
     */
    private data class PredictIkPreStartRootMotionLockState(
        val targetSide: String,
        val chosenFoot: String,
        val initialLandingTimeSec: Double,
        var remainingLandingTimeSec: Double,
        var graceTicksRemaining: Int,
        var targetGround: Vec3,
        var startGround: Vec3,
        var heightDelta: Double,
        var lastKnownRemainingForwardDistance: Double,
        var lastArrivalErrorSec: Double = 0.0,
    )
}
