package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData

/**
 * Declared open so subclasses can extend it; the nested state holders below are private, so only
 * this class can build or read them.
 */
open class GraphAnimationController {

    private data class PredictIkTakeoverPublishedState(
        val effectorId: String,
        val pathVersion: Long,
        val progress: Float,
        val planarProgress: Float,
        val traveledPlanarDistance: Double,
        val totalPlanarDistance: Double,
        val remainingTimeSec: Double,
        val currentPlanarSpeed: Double,
        val currentYawDeg: Float?,
        val planarClampAfterLift: Boolean,
        val remainingVerticalDistance: Double
    )

    /**
     * Pairs a pose with an optional root motion under a sequence number and graph id.
     */
    private data class ValidationSemanticSample(
        val sequence: Long,
        val graphId: String,
        val pose: PoseData,
        val rootMotion: RootMotionData?
    )

    /**
     * Keeps the chosen value with its source and every input considered; nullable fields may be
     * absent, while the plain input axes are always present.
     */
    private data class WantsMoveResolution(
        val value: Float,
        val source: String,
        val graphInputMagnitude: Float?,
        val graphSpeed: Float?,
        val inputMagnitude: Float,
        val inputForwardAxis: Float,
        val inputLeftAxis: Float,
        val planarVelocityMagnitude: Float,
        val serverForwardAxis: Float?,
        val serverLeftAxis: Float?
    )

}
