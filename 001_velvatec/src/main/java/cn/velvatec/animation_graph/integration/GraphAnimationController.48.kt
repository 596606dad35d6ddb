package cn.velvatec.animation_graph.integration

import net.minecraft.world.phys.Vec3

/**
 * Holds the private state types used while driving graph animation.
 */
class GraphAnimationController {

    /**
     * Data-class equality over every field lets one probe be recognised again when the tick,
     * position and horizontal direction all match exactly; any difference in the doubles gives a
     * new key.
     */
    private data class ImmediateStairStepUpProbeKey(
        val tick: Long,
        val x: Double,
        val y: Double,
        val z: Double,
        val dirX: Double,
        val dirZ: Double,
    )

    /** Progress of the staged warmup run when switching to another graph. */
    private data class GraphSwitchWarmupState(
        var startedNanos: Long? = null,
        val reason: String = "",
        @Volatile var immediate: Boolean = false,
        var stage: Int = 0,
        var updatePassLayerIndex: Int = 0,
        var updatePassNodeIndex: Int = 0,
        var playerParametersPreloaded: Boolean = false,
        var updatePassComplete: Boolean = false,
        var evaluateComplete: Boolean = false,
        var settlePassesCompleted: Int = 0,
        var settleStage: Int = 0,
        var settleUpdatePassLayerIndex: Int = 0,
        var settleUpdatePassNodeIndex: Int = 0,
        var settleUpdatePassComplete: Boolean = false,
    )

    /** Planted-foot curve values for the left and right foot. */
    private data class MarkerFootPlantedCurves(
        val left: Float,
        val right: Float,
    )

    /**
     * Times of the next left and right step, with the cycle duration and the names of the
     * markers around the current position.
     */
    private data class MarkerNextStepTimes(
        val left: Float,
        val right: Float,
        val cycleDurationSec: Float = 0f,
        val previousMarkerName: String? = null,
        val nextMarkerName: String? = null,
    )

    /**
     * A ray hit stores the fraction of the ray travelled before contact together with the surface
     * normal at that point.
     */
    private data class PhysicsRayHit(
        val fraction: Double,
        val normal: Vec3,
    )
}
