package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import cn.velvatec.animation_graph.definition.BlendSpaceNotifyTriggerMode
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance

import net.minecraft.world.entity.Entity

import org.slf4j.LoggerFactory

class BlendSpacePlayerNode : NodeInstance() {

    private var blendSpaceDefinition: BlendSpaceDefinition? = null

    // 参数平滑缓存
    private var smoothedX: Float? = null
    private var smoothedY: Float? = null
    private var smoothedWeights: FloatArray? = null

    private val internalAnimationInstances = mutableMapOf<Int, AnimationPlaybackInstance>()
    private val internalSampleStates = mutableMapOf<Int, InternalSampleState>()
    private val internalSampleCache = mutableMapOf<Int, NodeOutput>()

    companion object {
        private val logger = LoggerFactory.getLogger(BlendSpacePlayerNode::class.java)
    }

    // ========== 辅助方法 ==========

    private fun resolveNotifyTriggerMode(
        context: GraphContext,
        definition: BlendSpaceDefinition
    ): BlendSpaceNotifyTriggerMode {
        // The camelCase parameter takes precedence over snake_case. If both are blank, the
        // definition's mode is used.
        val nodeOverride = getStringParameter("notifyTriggerMode", "", context)
            .ifBlank { getStringParameter("notify_trigger_mode", "", context) }
            .takeIf { it.isNotBlank() }
            ?.let { BlendSpaceNotifyTriggerMode.fromString(it) }

        // A non-blank override that fromString cannot map falls back to the definition's mode only
        // if fromString returns null.
        return nodeOverride ?: definition.notifyTriggerMode
    }

    private fun readPlayRate(value: Any?): Float? {
        val rate = when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        } ?: return null
        // NaN, infinite and negative rates yield null, as do non-numeric strings. Zero is
        // accepted.
        return rate.takeIf { it.isFinite() && it >= 0f }
    }

    /**
     * Every active sample with an instance gets its previous time set to the instance's current
     * time. The next evaluation then measures its time delta from now rather than from a stale
     * value.
     */
    private fun syncZeroWeightSampleTimes() {
        val finalWeights = smoothedWeights ?: return
        selectActiveInternalSampleIndices(finalWeights, internalAnimationInstances.keys)
            .forEach { i ->
                val instance = internalAnimationInstances[i] ?: return@forEach
                val state = internalSampleStates.getOrPut(i, ::InternalSampleState)
                state.prevAnimTime = instance.typedTime
                state.hasInitializedTime = true
            }
    }

    // ========== 核心评估 ==========

    override fun onUpdateEvaluate(
        context: GraphContext,
        updateContext: UpdateContext
    ): NodeOutput {
        // Effectively weightless: reuse the last output unless playback is restarting or releasing
        if (weight <= 0.001f && !updateContext.playbackRestart && !updateContext.playbackRelease) {
            return cachedOutput ?: NodeOutput(PoseData.empty(), RootMotionData.ZERO)
        }
        return super.onUpdateEvaluate(context, updateContext)
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val ctx = context
        val definition = blendSpaceDefinition ?: run {
            logger.warn("BlendSpacePlayerNode 未初始化，返回空姿态")
            return NodeOutput(PoseData.empty(), RootMotionData.ZERO)
        }

        val preview = getClientBlendSpacePreview(definition.id)
        val entityId = (ctx.animatable.animatable as? Entity)?.id
        // Preview coordinates are used only when the preview's entity id matches the animated
        // entity. A non-entity animatable never uses the preview.
        val previewMatchesEntity = preview != null && entityId != null && preview.entityId == entityId

        // Smoothed values take priority. The raw input is read only while smoothing has not
        // produced a value, and that happens after each reset of the smoothing cache.
        val x = smoothedX ?: definition.axisX.normalizeInput(
            if (previewMatchesEntity) preview.x else getFloatParameter("x", 0f, ctx)
        )
        // A 1D space feeds 0 into axisY; with no axisY at all, y is 0.
        val y = smoothedY ?: definition.axisY?.normalizeInput(
            if (definition.is2D) {
                if (previewMatchesEntity) preview.y else getFloatParameter("y", 0f, ctx)
            } else {
                0f
            }
        ) ?: 0f

        val weightStartNs = beginEvaluateStageTiming()
        val finalWeights = try {
            smoothedWeights ?: computeWeights(x, y)
        } finally {
            endEvaluateStageTiming("weights", weightStartNs)
        }

        val activeSampleIndices = selectActiveInternalSampleIndices(finalWeights, internalAnimationInstances.keys)

        val internalSamplesStartNs = beginEvaluateStageTiming()
        try {
            // The cache is rebuilt on every evaluation, so samples that dropped out of the active
            // set never leak stale output into the blend.
            internalSampleCache.clear()
            activeSampleIndices.forEach { i ->
                val sampleInstance = internalAnimationInstances[i] ?: return@forEach
                internalSampleCache[i] = evaluateInternalSample(i, sampleInstance, ctx)
            }
        } finally {
            endEvaluateStageTiming("internalSamples", internalSamplesStartNs)
        }

        val activePoses = ArrayList<Pair<PoseData, Float>>()
        val rootMotionWeights = ArrayList<Pair<RootMotionData, Float>>()
        // The 0.001 cutoff here matches the weightless check in onUpdateEvaluate and the metadata
        // filter below.
        finalWeights.forEachIndexed { i, weight ->
            if (weight > 0.001f) {
                // A connected "sample$i" input overrides the internally played sample with the
                // same index.
                val sampleOutput = getInputOrNull("sample$i") ?: internalSampleCache[i]
                sampleOutput?.pose?.let { pose -> activePoses.add(pose to weight) }
                sampleOutput?.rootMotion?.let { rootMotion ->
                    rootMotionWeights.add(rootMotion to weight)
                }
            }
        }

        val blendPoseStartNs = beginEvaluateStageTiming()
        val resultPose = try {
            when {
                // With no contributing samples the result is an empty pose. With exactly one, the
                // pose passes through unchanged instead of being blended at weight one.
                activePoses.isEmpty() -> PoseData.empty()
                activePoses.size == 1 -> activePoses[0].first
                else -> blendPoses(activePoses)
            }
        } finally {
            endEvaluateStageTiming("blendPose", blendPoseStartNs)
        }

        val blendRootStartNs = beginEvaluateStageTiming()
        val resultRootMotion = try {
            when {
                rootMotionWeights.isEmpty() -> RootMotionData.ZERO
                rootMotionWeights.size == 1 -> rootMotionWeights[0].first
                else -> blendRootMotions(rootMotionWeights)
            }
        } finally {
            endEvaluateStageTiming("blendRootMotion", blendRootStartNs)
        }

        val finalPoseStartNs = beginEvaluateStageTiming()
        val finalPose = try {
            stripRootMotionPoseIfNeeded(resultPose, ctx).copy(
                metadata = mapOf(
                    "blendSpaceId" to definition.id,
                    "x" to x,
                    "y" to y,
                    "activeWeights" to finalWeights.withIndex().filter { it.value > 0.001f }.map { "${it.index}:${it.value}" }
                )
            )
        } finally {
            endEvaluateStageTiming("finalStripRootMotion", finalPoseStartNs)
        }
        return NodeOutput(
            finalPose,
            resultRootMotion
        ).copy(lifecycle = blendSpaceLifecycleData(definition).toMap())
    }

    // ========== 生命周期 ==========

    override fun onActivate() {
        resetBlendSpaceLifecycle()
        resetBlendSpaceSmoothing()
        // Only idle instances are started, so instances that are already playing keep their time.
        for (instance in internalAnimationInstances.values) {
            if (instance.state == AnimationPlaybackState.IDLE) {
                instance.start()
            }
        }
    }

    override fun onDeactivate() {
        clearOutputSyncInstance()
        for (instance in internalAnimationInstances.values) {
            instance.forceReset()
        }
        // Clearing hasInitializedTime makes the next activation treat the first sample time as
        // fresh rather than as a delta from 0.
        for (state in internalSampleStates.values) {
            state.prevAnimTime = 0f
            state.hasInitializedTime = false
            state.lastRootMotion = RootMotionData.ZERO
        }
        resetBlendSpaceLifecycle()
        resetBlendSpaceSmoothing()
    }

    /**
     * While inactive, notify snapshots are published with weight 0 and the inactive flag set
     * before the state is reset.
     */
    override fun onPostUpdateInactive(context: UpdateContext) {
        context.graphContext?.let { ctx ->
            blendSpaceDefinition?.let { definition ->
                publishBlendSpaceNotifySnapshots(
                    context,
                    ctx,
                    definition,
                    0f,
                    resolveNotifyTriggerWeightThreshold(ctx, definition),
                    resolveNotifyTriggerMode(ctx, definition),
                    true,
                    null
                )
            }
        }
        resetBlendSpaceLifecycle()
        resetBlendSpaceSmoothing()
        clearOutputSyncInstance()
        clearInternalInstanceWeights()
    }

    override fun onDestroy() {
        clearOutputSyncInstance()
        for (instance in internalAnimationInstances.values) {
            // Each instance is unregistered from its controller's external sync group before the
            // map is cleared. Otherwise the controller would keep references to destroyed
            // instances.
            instance.holder.animController.unregisterExternalSyncGroupInstance(instance)
        }
        internalAnimationInstances.clear()
        internalSampleStates.clear()
        internalSampleCache.clear()
        resetBlendSpaceLifecycle()
        resetBlendSpaceSmoothing()
    }

    // ========== Root Motion ==========

    override fun getAnimationInstancesForRootMotion(): Collection<AnimationPlaybackInstance> {
        // Returns nothing until smoothed weights exist. Raw computed weights are never used here.
        val weights = smoothedWeights ?: return emptyList()
        if (weights.isEmpty()) return emptyList()
        // Highest positive weight among samples backed by an internal instance
        var bestIndex = -1
        var bestWeight = 0f
        // Strict comparison keeps the first index on ties. Weights of zero or below never win, so
        // bestIndex can stay -1 and the lookup yields an empty list.
        for (i in weights.indices) {
            val w = weights[i]
            if (w > bestWeight && internalAnimationInstances.containsKey(i)) {
                bestWeight = w
                bestIndex = i
            }
        }
        return internalAnimationInstances[bestIndex]?.let { listOf(it) } ?: emptyList()
    }

    // ========== 权重计算 ==========

    private fun computeWeights(x: Float, y: Float): FloatArray {
        // An uninitialized node yields an empty weight array, so no sample contributes.
        val definition = blendSpaceDefinition ?: return FloatArray(0)
        // The array length follows the definition's required input count, not the number of
        // internal instances. Indices without an instance can therefore carry weight with no
        // internal sample.
        val sampleCount = definition.requiredInputCount
        val weights = FloatArray(sampleCount) { 0f }

        if (definition.is1D) {
            compute1DWeights(x, weights)
        } else {
            compute2DWeights(x, y, weights)
        }

        return weights
    }

}
