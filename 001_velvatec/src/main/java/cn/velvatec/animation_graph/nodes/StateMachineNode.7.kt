package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation_graph.data.HeadLookControlData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.definition.StateMachineDefinition
import cn.velvatec.animation_graph.definition.TransitionRootMotionSource
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 状态机节点。
 *
 * 根据状态权重与过渡链在不同状态之间进行混合。
 */
class StateMachineNode : NodeInstance() {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(StateMachineNode::class.java)
    }

    /** 当前状态权重 (用于动画混合) */
    private val stateWeights: MutableMap<String, Float> = mutableMapOf()

    /** 已发出缺少姿态输入警告的状态 ID（避免每帧刷屏） */
    private val missingInputWarningStates: MutableSet<String> = mutableSetOf()

    /** 当前稳定状态 ID (非过渡状态时) */
    private var currentStateId: String? = null

    /** 活跃过渡链栈：支持从当前混合结果继续到新的目标状态。 */
    private val activeTransitions: MutableList<ActiveTransitionEntry> = mutableListOf()

    /**
     * 评估基础姿态。
     *
     * 收集所有活动状态并混合它们的姿态。
     */
    private fun evaluateBaselinePose(m: StateMachineDefinition, context: GraphContext): PoseData {
        var result: PoseData? = null
        var totalWeight = 0f
        val activeStates = mutableListOf<String>()
        val missingPoseStates = mutableListOf<String>()

        for (state in m.states) {
            val track = stateWeights[state.id] ?: 0f
            val weight = getWeight() * track
            // States whose scaled weight is at or below 0.0001 are skipped entirely, so they
            // neither contribute a pose nor count toward the missing-pose log.
            if (weight <= 0.0001f) continue

            activeStates.add(state.id)
            val inputPose = getPoseForState(state.id, m, context)
            if (inputPose == null) {
                missingPoseStates.add(state.id)
                // The set only grows, so each state warns at most once for the life of this node,
                // even if its input is later connected and then lost again.
                if (missingInputWarningStates.add(state.id)) {
                    val sourceDesc = if (state.poseGraphId != null) "pose_graph ${state.poseGraphId}" else "端口 ${state.posePortName}"
                    logger.warn("StateMachineNode ${definition.id}: 状态 ${state.id} 的 $sourceDesc 未连接或未产生姿态")
                }
                continue
            }

            if (result == null) {
                result = inputPose
                totalWeight = track
            } else {
                // 增量线性混合：new_result = prev_result.blend(input_pose, normalizedWeight)
                val currentWeight = totalWeight
                val stateWeight = track
                // Incremental weighted average: with tracks 0.6 then 0.2, the second pose blends
                // at 0.2 / (0.6 + 0.2) = 0.25, so the result stays in the 0.75 : 0.25 ratio
                // without a final normalisation step. Tracks, not the node-weight-scaled values,
                // are used, so the node weight only gates inclusion.
                val normalizedWeight = stateWeight / (currentWeight + stateWeight)
                result = result.blend(inputPose, normalizedWeight)
                totalWeight = currentWeight + stateWeight
            }
        }

        if (result == null && activeStates.isNotEmpty()) {
            logger.debug(
                "StateMachineNode {}: baseline pose 为空, activeStates={}, missingPoseStates={}",
                definition.id, activeStates, missingPoseStates
            )
        }

        // With no active state, or none that produced a pose, an empty pose is returned rather
        // than null.
        return result ?: PoseData.empty()
    }

    /** 按骨骼名存放的每骨骼混合数据 */
    private val perBoneBlendData = mutableMapOf<String, PerBoneStateBlendData>()

    /**
     * 检查并应用每骨骼混合（如果存在每骨骼状态混合）。
     */
    private fun applyPerBoneOverrideIfNeeded(
        m: StateMachineDefinition,
        context: GraphContext,
        baselinePose: PoseData
    ): PoseData {
        return if (perBoneBlendData.isNotEmpty()) {
            evaluateWithPerBoneOverride(m, context, baselinePose)
        } else {
            baselinePose
        }
    }

    /**
     * 为每骨骼混合评估状态机。
     *
     * 在过渡链中使用每个过渡边的每骨骼权重，
     * 独立地计算每个骨骼在各状态上的权重。
     *
     * 算法：
     * 1. 结果姿态 = baseline
     * 2. 对于每个有数据的骨骼：
     *    - 沿过渡链计算各状态权重：
     *      alpha = boneData.weights["transition_{prev}_{next}"]
     *      若未配置或无效：fallback -> alpha = 过渡的全局 alpha
     *      prev 状态得到 remaining * (1 - alpha)，然后 remaining *= alpha
     *    - 链末状态得到剩余权重；无过渡时当前稳定状态权重为 1
     *    - 按权重对各状态中该骨骼的变换做增量 lerp
     * 3. 将混合结果写回结果姿态
     */
    private fun evaluateWithPerBoneOverride(
        m: StateMachineDefinition,
        context: GraphContext,
        baselinePose: PoseData
    ): PoseData {
        if (perBoneBlendData.isEmpty()) return baselinePose

        var resultPose = baselinePose

        // 对有数据的骨骼：沿过渡链以每骨骼权重分配状态权重，再混合该骨骼的变换
        for ((boneName, boneData) in perBoneBlendData) {
            val boneStateWeights = mutableMapOf<String, Float>()
            var remainingWeight = 1f
            if (activeTransitions.isNotEmpty()) {
                for (entry in activeTransitions) {
                    val transitionName = "transition_${entry.previousStateId}_${entry.nextStateId}"
                    val boneWeight = boneData.weights[transitionName]
                    // A per-bone weight is used only when finite and non-negative; values above 1
                    // are clamped to 1. A missing, NaN or negative entry falls back to the
                    // transition's own alpha.
                    val alpha = if (boneWeight != null && boneWeight.isFinite() && boneWeight >= 0f) {
                        boneWeight.coerceIn(0f, 1f)
                    } else {
                        entry.alpha
                    }
                    // Each chain step splits what is left: with alphas 0.5 then 0.4, the first
                    // previous state gets 0.5, the second previous state gets 0.5 * 0.6 = 0.3, and
                    // the last next state gets 0.5 * 0.4 = 0.2, summing to 1.
                    val previousWeight = remainingWeight * (1f - alpha)
                    if (previousWeight > 0f) {
                        // A state may appear in several chain entries, so its shares are added
                        // together rather than overwritten.
                        boneStateWeights[entry.previousStateId] =
                            (boneStateWeights[entry.previousStateId] ?: 0f) + previousWeight
                    }
                    remainingWeight *= alpha
                }
                val finalStateId = activeTransitions.last().nextStateId
                if (remainingWeight > 0f) {
                    boneStateWeights[finalStateId] =
                        (boneStateWeights[finalStateId] ?: 0f) + remainingWeight
                }
            } else {
                // With no transition and no stable state, the map stays empty and the bone keeps
                // its baseline transform.
                currentStateId?.let { boneStateWeights[it] = 1f }
            }
            var boneResult: AnimationPlaybackKeyData? = null
            var accumulatedWeight = 0f
            for ((stateId, stateWeight) in boneStateWeights) {
                val weight = getWeight() * stateWeight
                if (weight <= 0.0001f) continue
                val inputPose = getPoseForState(stateId, m, context) ?: continue
                // States lacking a pose or this bone are skipped, so the remaining weights are
                // renormalised among those that do contribute.
                val boneTransform = inputPose.boneTransforms[boneName] ?: continue

                if (boneResult == null) {
                    boneResult = boneTransform
                    accumulatedWeight = stateWeight
                } else {
                    val normalizedWeight = stateWeight / (accumulatedWeight + stateWeight)
                    boneResult = boneResult.lerp(boneTransform, normalizedWeight)
                    accumulatedWeight += stateWeight
                }
            }
            // The baseline transform is replaced only when at least one state supplied this bone.
            if (boneResult != null) {
                resultPose = resultPose.withBoneTransform(boneName, boneResult)
            }
        }

        return resultPose
    }

    /**
     * 从状态输出的 rootMotion 累积 root motion（带状态权重）。
     *
     * 用于过渡链的 BLEND 策略：将所有状态的 root motion 按权重混合。
     */
    private fun accumulateRootMotionFromStateOutputs(
        stateOutputs: Map<String, NodeOutput>
    ): RootMotionData? = NodeOutput.blendAuthorizedRootMotion(*weightedRootMotionSources(stateOutputs))

    private fun computeRootMotionForStandardBlend(
        m: StateMachineDefinition,
        context: GraphContext,
        stateOutputs: Map<String, NodeOutput>
    ): RootMotionData? {
        // Per-state outputs already collected take priority; only when none were gathered is root
        // motion recomputed from the graph.
        if (stateOutputs.isNotEmpty()) {
            return if (activeTransitions.isNotEmpty()) {
                computeRootMotionForTransitionPolicy(m, context, stateOutputs)
            } else {
                // In a stable state only that state's root motion is used, even if other states
                // still carry track weight.
                currentStateId?.let { stateOutputs[it]?.rootMotion }
            }
        }

        return if (activeTransitions.isNotEmpty()) {
            computeRootMotionForTransitions(m, context)
        } else {
            computeRootMotionForStableState(m, context)
        }
    }

    private fun selectRootMotionConfigForStandardBlend(
        m: StateMachineDefinition,
        context: GraphContext,
        stateOutputs: Map<String, NodeOutput>
    ): RootMotionConfig? {
        val sourceOutputs = collectRootMotionStateOutputs(m, context, stateOutputs)
        if (sourceOutputs.isEmpty()) return null

        if (activeTransitions.isEmpty()) {
            return currentStateId
                ?.let { stateId -> sourceOutputs[stateId]?.let(NodeOutput::authorizedRootMotionConfigOf) }
        }

        // The elvis branch cannot trigger here because the empty case returned above; the last
        // entry is the newest transition in the chain.
        val transition = activeTransitions.lastOrNull()
            ?: return NodeOutput.blendAuthorizedRootMotionConfig(*weightedRootMotionSources(sourceOutputs))

        return when (transition.rootMotionSource) {
            cn.velvatec.animation_graph.definition.TransitionRootMotionSource.NONE -> null
            cn.velvatec.animation_graph.definition.TransitionRootMotionSource.BLEND ->
                NodeOutput.blendAuthorizedRootMotionConfig(*weightedRootMotionSources(sourceOutputs))
            // FROM_STATE and TO_STATE differ only in which end of the newest transition is
            // requested; both fall back to the blended config when the requested state has no
            // authorised config or the policy reports a fallback.
            cn.velvatec.animation_graph.definition.TransitionRootMotionSource.FROM_STATE ->
                selectDirectedRootMotionConfig(
                    requested = sourceOutputs[transition.previousStateId],
                    blended = NodeOutput.blendAuthorizedRootMotionConfig(*weightedRootMotionSources(sourceOutputs)),
                    requestedRootMotion = sourceOutputs[transition.previousStateId]?.rootMotion,
                    blendedRootMotion = accumulateRootMotionFromStateOutputs(sourceOutputs)
                )
            cn.velvatec.animation_graph.definition.TransitionRootMotionSource.TO_STATE ->
                selectDirectedRootMotionConfig(
                    requested = sourceOutputs[transition.nextStateId],
                    blended = NodeOutput.blendAuthorizedRootMotionConfig(*weightedRootMotionSources(sourceOutputs)),
                    requestedRootMotion = sourceOutputs[transition.nextStateId]?.rootMotion,
                    blendedRootMotion = accumulateRootMotionFromStateOutputs(sourceOutputs)
                )
        }
    }

    private fun collectRootMotionStateOutputs(
        m: StateMachineDefinition,
        context: GraphContext,
        stateOutputs: Map<String, NodeOutput>
    ): Map<String, NodeOutput> {
        val sourceOutputs = linkedMapOf<String, NodeOutput>()
        sourceOutputs.putAll(stateOutputs)
        for ((stateId, track) in stateWeights) {
            // Adds outputs for every state with meaningful track weight that the caller did not
            // already provide, so config selection sees all contributing states. Insertion order
            // keeps caller entries first.
            if (track <= 0.0001f || sourceOutputs.containsKey(stateId)) continue
            getStateOutput(stateId, m, context)?.let { output ->
                sourceOutputs[stateId] = output
            }
        }
        return sourceOutputs
    }

    private fun weightedRootMotionSources(
        outputs: Map<String, NodeOutput>
    ): Array<Pair<NodeOutput, Float>> =
        outputs.map { (stateId, output) -> output to (stateWeights[stateId] ?: 0f) }.toTypedArray()

    private fun blendHeadLookForStateWeights(
        m: StateMachineDefinition,
        context: GraphContext
    ): HeadLookControlData? {
        val sources = mutableListOf<Pair<NodeOutput, Float>>()
        for (state in m.states) {
            // Unlike the root-motion sources, head-look weights are scaled by the node weight.
            val weight = (stateWeights[state.id] ?: 0f) * getWeight()
            if (weight <= 0.0001f) continue
            val source = getStateOutput(state.id, m, context) ?: continue
            sources += source to weight
        }
        return NodeOutput.blendHeadLook(*sources.toTypedArray())
    }

    private fun selectDirectedRootMotionConfig(
        requested: NodeOutput?,
        blended: RootMotionConfig?,
        requestedRootMotion: RootMotionData?,
        blendedRootMotion: RootMotionData?
    ): RootMotionConfig? {
        // A requested state without an authorised config yields the blended config directly,
        // without consulting the fallback policy.
        val requestedConfig = NodeOutput.authorizedRootMotionConfigOf(requested) ?: return blended
        val fallback = StateMachineRootMotionPolicy.selectWithFallback(
            TransitionRootMotionSource.FROM_STATE,
            fromStateRootMotion = requestedRootMotion,
            toStateRootMotion = null,
            blendedRootMotion = blendedRootMotion
        )
        return if (fallback.fallbackToBlend) blended else requestedConfig
    }

    private fun computeRootMotionForTransitionPolicy(
        m: StateMachineDefinition,
        context: GraphContext,
        stateOutputs: Map<String, NodeOutput>
    ): RootMotionData? {
        val blendedRootMotion = if (stateOutputs.isNotEmpty()) {
            accumulateRootMotionFromStateOutputs(stateOutputs)
        } else {
            computeBlendedRootMotionForTransitions(m, context)
        }
        // Without an active transition the blended root motion is returned, ignoring any source
        // policy.
        val transition = activeTransitions.lastOrNull()
            ?: return blendedRootMotion

        val fromRootMotion = resolveStateRootMotion(transition.previousStateId, m, context, stateOutputs)
        val toRootMotion = resolveStateRootMotion(transition.nextStateId, m, context, stateOutputs)
        val selection = StateMachineRootMotionPolicy.selectWithFallback(
            sourcePolicy = transition.rootMotionSource,
            fromStateRootMotion = fromRootMotion,
            toStateRootMotion = toRootMotion,
            blendedRootMotion = blendedRootMotion
        )
        return selection.rootMotion
    }

    private fun resolveStateRootMotion(
        stateId: String,
        m: StateMachineDefinition,
        context: GraphContext,
        stateOutputs: Map<String, NodeOutput>
    ): RootMotionData? {
        val output = stateOutputs[stateId] ?: getStateOutput(stateId, m, context) ?: return null
        // Root motion from a state whose output has no authorised config is treated as absent,
        // which lets the policy fall back to blending.
        if (NodeOutput.authorizedRootMotionConfigOf(output) == null) return null
        return output.rootMotion
    }

    /** 获取给定状态的姿态 */
    private fun getPoseForState(stateId: String, m: StateMachineDefinition, context: GraphContext): PoseData? {
        val output = getStateOutput(stateId, m, context)
        return output?.pose
    }
}
