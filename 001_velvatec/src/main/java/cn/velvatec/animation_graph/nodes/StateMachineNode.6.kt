package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.definition.StateMachineDefinition
import cn.velvatec.animation_graph.definition.TransitionLogicType
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.player.PlayerAnimationStallDiagnostics
import org.slf4j.LoggerFactory

/**
 * 状态机节点实例
 *
 * 运行期间管理当前状态和过渡。
 */
class StateMachineNode : NodeInstance() {

    companion object {
        private val logger = LoggerFactory.getLogger(StateMachineNode::class.java)
    }

    // 状态机定义
    private var machine: StateMachineDefinition? = null

    // 当前活跃过渡列表
    private val activeTransitions = mutableListOf<ActiveTransitionEntry>()

    // 按骨骼混合时的每骨骼状态追踪数据
    private val perBoneBlendData = mutableMapOf<String, PerBoneStateBlendData>()

    private val stateGraphOutputCache = mutableMapOf<String, NodeOutput>()

    // 暂停时复用的上一份稳定输出，只冻结姿态，不冻结 rootMotion。
    private var lastStableOutput: NodeOutput? = null

    // 外部生命周期是否已放行该状态机
    private var externallyReleased: Boolean = false

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Without a machine definition the node outputs an empty pose and records no timing.
        val m = machine ?: return NodeOutput.fromPose(PoseData.empty())
        val evaluateStartNanos = System.nanoTime()
        try {
            try {
                val pauseActive = isStateMachinePauseActive(context)
                if (pauseActive) {
                    // While paused, the last stable pose is reused with zero root motion; if no
                    // stable output exists yet, evaluation runs normally and root motion is still
                    // zeroed further down.
                    lastStableOutput?.pose?.let { cached ->
                        val lifecycle = stateMachineLifecycleData(lastStableOutput)
                        return NodeOutput.fromPose(
                            cached,
                            RootMotionData.ZERO,
                            headLookControl = lastStableOutput?.headLookControl
                        ).copy(
                            activeAnimationData = lifecycle.toMap()
                        )
                    }
                }
                // Once released, this node stops driving the graph; pause handling above still
                // takes priority over release.
                if (externallyReleased) {
                    // 外部生命周期放行后改用放行输出
                    return externallyReleasedOutput()
                }

                // The cache is cleared every frame so outputs from earlier frames never feed this
                // frame's root motion or per-bone override.
                stateGraphOutputCache.clear()
                val pose = PlayerAnimationStallDiagnostics.measureGraphContext(
                    context,
                    graphInstance.definition.id,
                    "state_machine.evaluateBaselinePose",
                    detailProvider = { stateMachineTraceDetail(null) }
                ) { evaluateBaselinePose(m, context) }
                // Per-state outputs are kept only when no per-bone blend is active; in that case
                // the map is empty and root motion falls back to what the machine computes without
                // it.
                val baselineStateOutputs = if (perBoneBlendData.isEmpty()) stateGraphOutputCache.toMap() else emptyMap()

                // 按骨骼混合模式：对特定骨骼子树应用不同状态的姿态
                val effectivePose = PlayerAnimationStallDiagnostics.measureGraphContext(
                    context,
                    graphInstance.definition.id,
                    "state_machine.applyPerBoneOverride",
                    detailProvider = { stateMachineTraceDetail(null) }
                ) { applyPerBoneOverrideIfNeeded(m, context, pose) }

                // 存在 CUSTOM_POSE 过渡时短路标准混合，同帧多条时取最后一条。
                val resolvedCustomPoseEntry = activeTransitions
                    .filter { it.logicType == TransitionLogicType.CUSTOM_POSE }
                    .let { entries ->
                        val selectedEntry = entries.lastOrNull()
                        // Several CUSTOM_POSE transitions can be active at once; only the last in
                        // list order is used, and the count is logged only at debug level.
                        if (entries.size > 1 && logger.isDebugEnabled) {
                            logger.debug(
                                "StateMachineNode ${definition.id}: 同帧存在 ${entries.size} 条 CUSTOM_POSE 过渡，" +
                                    "将使用最后一条(${selectedEntry?.transitionId})"
                            )
                        }
                        selectedEntry
                    }
                // A CUSTOM_POSE transition replaces the whole standard path, including the
                // per-bone effective pose and the baseline root motion.
                val output = if (resolvedCustomPoseEntry != null) {
                    PlayerAnimationStallDiagnostics.measureGraphContext(
                        context,
                        graphInstance.definition.id,
                        "state_machine.evaluateCustomPoseTransition",
                        detailProvider = {
                            "entry=${resolvedCustomPoseEntry.transitionId} ${stateMachineTraceDetail(null)}"
                        }
                    ) {
                        evaluateCustomPoseTransition(resolvedCustomPoseEntry, m, context)
                    }
                } else {
                    val backgroundRootMotion = PlayerAnimationStallDiagnostics.measureGraphContext(
                        context,
                        graphInstance.definition.id,
                        "state_machine.computeRootMotion",
                        detailProvider = {
                            "baselineOutputs=${baselineStateOutputs.keys.joinToString(",").ifBlank { "-" }} " +
                                stateMachineTraceDetail(null)
                        }
                    ) { computeRootMotionForStandardBlend(m, context, baselineStateOutputs) }
                    // The root motion flag passed on is true exactly when a config was selected.
                    val selectedRootMotionConfig = selectRootMotionConfigForStandardBlend(m, context, baselineStateOutputs)
                    // The state entry blend snapshot is applied after the per-bone override, so it
                    // blends the already overridden pose.
                    val blendedPose = applyStateEntryBlendSnapshot(effectivePose)
                    NodeOutput.fromPose(
                        blendedPose,
                        backgroundRootMotion,
                        selectedRootMotionConfig != null,
                        selectedRootMotionConfig,
                        blendHeadLookForStateWeights(m, context)
                    ).copy(
                        activeAnimationData = NodeOutput.playbackPayloadOf(selectStatePlaybackOutput())
                    )
                }

                val sourcePose = output.pose ?: PoseData.empty()
                // 暂停时不输出 rootMotion。
                val resolvedRootMotion = if (pauseActive) RootMotionData.ZERO else output.rootMotion
                // Pausing also drops the root motion config, so the rebuilt output reports root
                // motion as unauthorized.
                val resolvedRootMotionConfig = if (pauseActive) null else NodeOutput.authorizedRootMotionConfigOf(output)
                // The lifecycle data is rebuilt from the final output so the paused and normal
                // paths publish the same playback payload shape.
                val normalizedLifecycleData = stateMachineLifecycleData(output)
                val boundedOutput = NodeOutput.fromPose(
                    sourcePose,
                    resolvedRootMotion,
                    resolvedRootMotionConfig != null,
                    resolvedRootMotionConfig,
                    output.headLookControl
                ).copy(
                    activeAnimationData = normalizedLifecycleData.toMap()
                )
                // 非暂停时或尚无稳定输出时更新稳定输出。
                if (!pauseActive || lastStableOutput == null) {
                    // Paused frames keep the earlier stable output, so a paused evaluation
                    // replaces it only when none was stored before.
                    lastStableOutput = boundedOutput
                }
                return boundedOutput
            } catch (e: Exception) {
                logger.error("StateMachineNode ${definition.id} 评估失败", e)
                // Any failure yields an empty pose and leaves the stable output untouched, so a
                // later pause falls back to the last good frame.
                return NodeOutput.fromPose(PoseData.empty())
            }
        } finally {
            // Timing covers every exit path, including early returns and the error fallback.
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context,
                graphInstance.definition.id,
                "state_machine.onEvaluate",
                evaluateStartNanos
            ) { stateMachineTraceDetail(null) }
        }
    }
}
