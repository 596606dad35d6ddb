package cn.velvatec.animation_graph.debug

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.GraphParallelismMode
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData

/**
 * What the debugger recorded of one graph frame: its update and evaluate passes and their timing.
 * [entityId] is -1 when the graph runs for no entity.
 */
data class FrameDebugData(
    val frameId: Long,
    val timestamp: Long,
    val graphId: String,
    val entityId: Int,
    val graphContext: GraphContextSnapshot,
    val updatePhase: UpdatePhaseData,
    val evaluatePhase: EvaluatePhaseData,
    val performance: PerformanceData,
)

/** The graph parameters as text at frame end, and those changed during the frame. */
data class GraphContextSnapshot(
    val parameters: Map<String, String> = emptyMap(),
    val changedParameters: List<String> = emptyList(),
)

/**
 * Node ids and copied weights as reported at the end of the update pass; all empty when no update
 * pass was recorded.
 */
data class UpdatePhaseData(
    val activeNodes: List<String>,
    val nodeWeights: Map<String, Float>,
    val nodeStates: Map<String, NodeStateData>,
    val duration: Long,
)

/**
 * nodeOutputs stays empty unless collectNodeOutputs is set. parallelism is taken from the graph
 * definition, not measured.
 */
data class EvaluatePhaseData(
    val evaluatedNodes: List<String>,
    val nodeOutputs: Map<String, NodeOutputSnapshot>,
    val finalPose: PoseDataSnapshot?,
    val rootMotion: RootMotionData?,
    val duration: Long,
    val parallelism: GraphParallelismMode,
)

/** Durations of the update and evaluate passes and of both, with the node counts of each pass. */
data class PerformanceData(
    val updateDuration: Long,
    val evaluateDuration: Long,
    val totalDuration: Long,
    val activeNodeCount: Int,
    val evaluatedNodeCount: Int,
)

/** One active node: its weight and, for a state machine, its states and transitions. */
data class NodeStateData(
    val nodeId: String,
    val nodeType: String,
    val stateMachineSnapshot: StateMachineSnapshot? = null,
    val poseRootPruned: Boolean = false,
    val weight: Float = 0.0f,
)

/**
 * Built by StateMachineNode.buildDebugSnapshot at the end of the update pass.
 */
data class StateMachineSnapshot(
    val currentStateId: String?,
    val stateWeights: Map<String, Float>,
    val activeTransitions: List<TransitionSnapshot>,
    val stateElapsedTime: Float,
    /** Per-bone state weights, by bone; null when not collected. */
    val perBoneStateWeights: Map<String, Map<String, Float>>? = null,
)

data class TransitionSnapshot(
    val fromStateId: String?,
    val toStateId: String?,
    val alpha: Float,
    val logicType: String,
    val blendMode: String = "",
)

/** A node's cached output as the debugger keeps it. */
data class NodeOutputSnapshot(val pose: PoseDataSnapshot?)

/** A pose by bone, with its space by name. */
data class PoseDataSnapshot(
    val poseSpace: String,
    val boneTransforms: Map<String, AnimationPlaybackKeyData>,
) {
    companion object {
        /**
         * The bone map is copied, but its key data objects are shared with the pose.
         */
        fun from(pose: PoseData): PoseDataSnapshot = PoseDataSnapshot(pose.space.name, pose.boneTransforms.toMap())
    }
}

/** Published once a frame's data is complete. */
data class FrameCompleteEvent(val frameData: FrameDebugData) : DebugEvent
