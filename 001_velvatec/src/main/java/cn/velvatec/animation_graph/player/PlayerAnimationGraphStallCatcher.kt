/*
 * Hands each graph stage's duration to the stall diagnostics together with the graph context of
 * the pass it belongs to. The update and evaluate start hooks store that context, and the matching
 * end hooks read it back, so a start hook must run before its end hook for the right pass to be
 * named. Bridge stages reuse whichever context was stored last.
 */
package cn.velvatec.animation_graph.player

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.debug.DebugHook
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.instance.ParallelGraphInstance

/**
 * Debug hook installed on a player's graph while performance tracing is on: the graph's update,
 * evaluate and bridge stage durations go to [PlayerAnimationStallDiagnostics], which logs the
 * slow ones with the player and frame they belong to.
 */
class PlayerAnimationGraphStallCatcher : DebugHook {
    /**
     * Written by the start hooks and read by every end hook, possibly from another thread. It
     * stays null until a start hook has run, so an earlier record carries no context.
     */
    @Volatile
    private var lastContext: GraphContext? = null

    override fun onUpdateStart(instance: ParallelGraphInstance, context: UpdateContext) {
        lastContext = context.graphContext
    }

    override fun onUpdateEnd(
        instance: ParallelGraphInstance,
        activeNodes: List<NodeInstance>,
        nodeWeights: Map<String, Float>,
        duration: Long,
    ) {
        // The detail text is passed as a lambda, so the string is built only if the recorder calls
        // it.
        PlayerAnimationStallDiagnostics.recordDurationGraphContext(lastContext, instance.definition.id, "graph.update", duration) {
            "activeNodes=${activeNodes.size}"
        }
    }

    override fun onEvaluateStart(instance: ParallelGraphInstance, context: GraphContext) {
        lastContext = context
    }

    override fun onEvaluateEnd(
        instance: ParallelGraphInstance,
        finalPose: PoseData,
        rootMotion: RootMotionData?,
        duration: Long,
    ) {
        PlayerAnimationStallDiagnostics.recordDurationGraphContext(lastContext, instance.definition.id, "graph.evaluate", duration) {
            "rootMotion=${rootMotion != null}"
        }
    }

    /**
     * No bridge start hook sets the context, so the stage is tagged with the last update or
     * evaluate context. The name gets a "bridge." prefix, so a stage "skin" is recorded as
     * "bridge.skin".
     */
    override fun onBridgeStageEnd(instance: ParallelGraphInstance, stageName: String, durationNanos: Long) {
        PlayerAnimationStallDiagnostics.recordDurationGraphContext(lastContext, instance.definition.id, "bridge.$stageName", durationNanos)
    }
}
