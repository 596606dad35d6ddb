package cn.velvatec.animation.playback.controller

import cn.velvatec.animation_graph.integration.GraphAnimationController
import net.minecraft.world.phys.Vec3

class AnimationPlaybackController {

    data class CrossEntityPhysicsBatchTicket(
        val graphController: GraphAnimationController,
        val graphUpdateTicket: GraphAnimationController.FiveStageUpdateTicket,
        val startedNanos: Long,
        val gameTick: Long
    )

    /**
     * Wraps the prepared ticket, so the batch's start time and game tick travel with the graph's
     * updated result.
     */
    data class CrossEntityPhysicsBatchUpdatedTicket(
        val prepared: CrossEntityPhysicsBatchTicket,
        val graphUpdated: GraphAnimationController.FiveStageUpdatedTicket
    )

    /**
     * Also keeps the prepared ticket alongside the graph's evaluate ticket, so the batch's start
     * time and game tick stay available at evaluation.
     */
    data class CrossEntityPhysicsBatchReadyTicket(
        val prepared: CrossEntityPhysicsBatchTicket,
        val graphTicket: GraphAnimationController.FiveStageEvaluateTicket
    )

    data class RootMotionTranslationConsume(
        val deltaWorld: Vec3,
        val unscaledDeltaWorld: Vec3,
        val producerFrames: Int,
        val cadenceScale: Double
    )

    /**
     * Every field except the first four has a default, so a group that was never evaluated can
     * still report through reasonCode "not_evaluated".
     */
    data class SyncGroupDebugInfo(
        val groupName: String,
        val leaderAnimName: String?,
        val normalizedTime: Float,
        val memberCount: Int,
        val syncMode: String = "LENGTH",
        val validMarkers: List<String> = emptyList(),
        val previousMarkerName: String? = null,
        val previousMarkerIndex: Int = -2,
        val previousTimeToMarker: Float = 0f,
        val nextMarkerName: String? = null,
        val nextMarkerIndex: Int = -2,
        val nextTimeToMarker: Float = 0f,
        val positionBetweenMarkers: Float = 0f,
        val markersPassedThisTick: List<String> = emptyList(),
        val markersPassedThisTickDetailed: List<Map<String, Any>> = emptyList(),
        val notifyFollowerAnimNames: List<String> = emptyList(),
        val excludedExclusiveLeaderAnimNames: List<String> = emptyList(),
        val reasonCode: String = "not_evaluated"
    )

    enum class IkSamplingSource {
        NONE,
        LEGACY,
        GRAPH_RIGPASS
    }

    enum class MeshCompensationRestoreMode {
        LINEAR_TO_ZERO,
        SPRING_TO_ZERO,
        MC_GRAVITY_FALL
    }

}
