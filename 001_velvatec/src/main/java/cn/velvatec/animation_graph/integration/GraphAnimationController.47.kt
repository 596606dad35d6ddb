package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.model.ModelInstance
import net.minecraft.world.entity.LivingEntity

open class GraphAnimationController {
    /**
     * Carries one update's inputs; livingEntity is nullable, so the update can run without an
     * entity.
     */
    data class FiveStageUpdateTicket(
        val graph: ParallelGraphInstance,
        val model: ModelInstance,
        val deltaTime: Float,
        val livingEntity: LivingEntity?,
        val externalRotationOwner: Boolean,
        val turnSystemYawWritesAllowed: Boolean,
        val isTeleporting: Boolean,
        val updateContext: UpdateContext
    )

    /**
     * Wraps the prepared ticket so a finished update is a distinct type from one not yet run.
     */
    data class FiveStageUpdatedTicket(
        val prepared: FiveStageUpdateTicket
    )

    private data class GenericStairDescentTakeoverTiming(
        val targetPlanarSpeed: Double,
        val remainingTimeSec: Double,
        val upperSegmentDistance: Double,
        val pressDurationSec: Double,
        val slopeDurationSec: Double
    )

    /**
     * NONE is the value for no release pose.
     */
    private enum class GenericStairTakeoverReleaseTarget {
        NONE,
        STAND,
        HOLD
    }

    /**
     * pathVersion and the game-time bounds tie a handoff to one path and a window of ticks;
     * targetY may be null.
     */
    private data class GenericStairStepUpHandoff(
        val pathVersion: Long,
        val startedGameTime: Long,
        val suppressUntilGameTime: Long,
        val releaseReason: String,
        val releaseTarget: GenericStairTakeoverReleaseTarget,
        val progress: Float,
        val planarProgress: Float,
        val targetY: Double?,
        val heightDelta: Double
    )

    /**
     * Mutable progress for warming up a newly created graph in resumable steps; layer and node
     * indices record where an interrupted update or settle pass picks up. Only immediate is
     * volatile.
     */
    private class GraphSwitchWarmupState(
        var startedNanos: Long? = null,
        val reason: String = "graph_instance_created",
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
        var settleUpdatePassComplete: Boolean = false
    )

}
