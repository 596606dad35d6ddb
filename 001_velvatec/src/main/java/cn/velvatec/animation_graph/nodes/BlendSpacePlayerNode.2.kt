package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchContext
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchSource
import cn.velvatec.animation.playback.notify.AnimationNotifyPlayerSnapshot
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import cn.velvatec.animation_graph.definition.BlendSpaceNotifyTriggerMode
import cn.velvatec.animation_graph.definition.BlendSpaceSample
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import org.slf4j.LoggerFactory

/**
 * Blend space node: smooths its inputs and sample weights, steps one playback instance per sample,
 * publishes notify snapshots and resolves the play rate and the notify trigger threshold.
 */
class BlendSpacePlayerNode : NodeInstance() {

    private companion object {
        private val logger = LoggerFactory.getLogger(BlendSpacePlayerNode::class.java)
    }


    private var blendSpaceDefinition: BlendSpaceDefinition? = null
    private var smoothedX: Float? = null
    private var smoothedY: Float? = null
    private var smoothedWeights: FloatArray? = null
    /**
     * Holds the System.nanoTime value of the last locomotion trace, used for throttling.
     */
    private var lastLocomotionChainTraceNanos = 0L

    private var sampleByIndex: Map<Int, BlendSpaceSample>? = null
    /**
     * Keyed by sample index, in insertion order, so every per-sample loop runs in a stable order.
     */
    private val internalAnimationInstances = linkedMapOf<Int, AnimationPlaybackInstance>()

    /** 由图级参数更新的播放速度。 */
    private var playSpeed = 1.0f

    /** 由图级参数更新的循环覆盖配置。 */
    private var loopEnabled = true

    /** 由图运行上下文驱动的一次性 blend space 播放标记。 */
    private var completedOneShotPlayback = false
    private var syncMarkerNameRemap: Map<String, String> = emptyMap()

    /** 标记下次运行时是否直接跳过平滑并使用目标权重。 */
    private var resetSmoothingOnNextActiveUpdate = true

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        val graphCtx = context.graphContext ?: return
        // Nothing happens until a blend space definition is bound.
        val definition = blendSpaceDefinition ?: return
        refreshPlaybackParameters(graphCtx)
        // Internal sync-group bindings are cleared every update, before the activity check, so no
        // binding outlives one update.
        clearInternalSyncGroupBindings(graphCtx)

        // When inactive, the lifecycle and smoothing are reset, and the snapshots are published as
        // forced-inactive before instance weights are cleared. This lets listeners see weight 0
        // and stop.
        if (!isActive) {
            resetBlendSpaceLifecycle()
            resetBlendSpaceSmoothing()
            clearOutputSyncInstance()
            publishBlendSpaceNotifySnapshots(
                updateContext = context,
                graphContext = graphCtx,
                definition = definition,
                effectiveSpeed = 0f,
                notifyTriggerWeightThreshold = resolveNotifyTriggerWeightThreshold(graphCtx, definition),
                notifyTriggerMode = resolveNotifyTriggerMode(graphCtx, definition),
                forceInactive = true,
                syncOwnerInstance = null
            )
            clearInternalInstanceWeights()
            return
        }

        // REUSE updates skip all stepping. Inactive handling above still runs, so deactivation is
        // never missed.
        if (context.updateMode == GraphUpdateMode.REUSE) return

        val preview = getClientBlendSpacePreview(definition.id)
        val entityId = (graphCtx.animatable.animatable as? Entity)?.id
        val previewMatchesEntity = preview != null && entityId != null && preview.entityId == entityId

        val rawX = if (previewMatchesEntity) preview.x else getFloatParameter("x", 0.0f, graphCtx)
        // A 1D blend space always uses Y = 0. A client preview overrides the parameters only when
        // it belongs to this same entity.
        val rawY = if (!definition.is2D) 0.0f else if (previewMatchesEntity) preview.y else getFloatParameter("y", 0.0f, graphCtx)

        val normalizedX = definition.axisX.normalizeInput(rawX)
        val normalizedY = definition.axisY?.normalizeInput(rawY) ?: 0.0f

        // On the first active update after a reset, inputs and weights jump straight to their
        // targets. After that, they ease toward the targets over the configured smooth time and
        // interpolation speed.
        if (resetSmoothingOnNextActiveUpdate) {
            smoothedX = normalizedX
            smoothedY = if (definition.is2D) normalizedY else 0.0f
            // A copy is stored, so later smoothing does not write into the array returned by
            // computeWeights.
            smoothedWeights = computeWeights(smoothedX!!, smoothedY!!).copyOf()
            resetSmoothingOnNextActiveUpdate = false
        } else {
            smoothedX = smoothParameter(context, smoothedX, normalizedX, definition.inputSmoothTime, definition.axisX)
            smoothedY = if (definition.is2D) smoothParameter(context, smoothedY, normalizedY, definition.inputSmoothTime, definition.axisY) else 0.0f
            val targetWeights = computeWeights(smoothedX!!, smoothedY!!)
            smoothedWeights = smoothWeights(context, targetWeights, definition.effectiveTargetWeightInterpolationSpeedPerSec)
        }

        if (definition.id.startsWith("player_move") &&
            DbeRuntimeDiagnostics.playerInputTraceEnabled() &&
            logger.isInfoEnabled
        ) {
            val now = System.nanoTime()
            // The locomotion trace is throttled to at most one line every 250 ms (250,000,000 ns).
            if ((now - lastLocomotionChainTraceNanos) >= 250_000_000L) {
                lastLocomotionChainTraceNanos = now
                val currentWeights = smoothedWeights ?: FloatArray(0)
                val activeSamples = currentWeights.indices
                    .asSequence()
                    .filter { index -> isWeightPositive(currentWeights, index) }
                    .sortedByDescending { index -> currentWeights[index] }
                    .take(4)
                    .joinToString(",") { index -> describeSampleLabel(definition, currentWeights, index).toString() }
                    .ifBlank { "none" }
                logger.info(
                    "[LocomotionChainTrace] stage=blend_space graph={} node={} blendSpace={} rawX={} rawY={} normalizedX={} normalizedY={} smoothedX={} smoothedY={} samples={}",
                    graphCtx.graphDefinition.id,
                    this@BlendSpacePlayerNode.definition.id,
                    definition.id,
                    rawX,
                    rawY,
                    normalizedX,
                    normalizedY,
                    smoothedX,
                    smoothedY,
                    activeSamples
                )
            }
        }

        val overallSpeed = graphCtx.animController.overallSpeed
        val stateMachinePlayRate = resolveStateMachinePlayRate(context, graphCtx)
        val effectiveSpeed = overallSpeed * stateMachinePlayRate
        val notifyTriggerWeightThreshold = resolveNotifyTriggerWeightThreshold(graphCtx, definition)
        val notifyTriggerMode = resolveNotifyTriggerMode(graphCtx, definition)

        val nodeWeight = weight.coerceIn(0f, 1f)
        val weightsForInstances = smoothedWeights
        // A forced update at near-zero node weight skips ticking, but only outside a playback
        // restart or release. Instances are zeroed and sample times realigned so a later blend-in
        // starts from consistent times.
        if (nodeWeight <= 0.001f && context.forceUpdate && !context.playbackRestart && !context.playbackRelease) {
            internalAnimationInstances.values.forEach { instance ->
                instance.setGraphPlaybackWeight(0f)
            }
            clearOutputSyncInstance()
            updateBlendSpaceCompletion(weightsForInstances)
            updateBlendSpaceLifecycleWeight(context)
            syncZeroWeightSampleTimes()
            publishClipTiming(0f)
            return
        }

        for ((sampleIndex, instance) in internalAnimationInstances) {
            if (instance.state == AnimationPlaybackState.IDLE) {
                // After a one-shot playback completes, idle instances stay idle instead of
                // restarting.
                if (!completedOneShotPlayback) {
                    instance.start()
                }
            }
            val beforeTime = instance.typedTime
            val beforeState = instance.state
            instance.speed = playSpeed
            instance.loopOverride = if (loopEnabled) AnimationLoop.TRUE else AnimationLoop.ONCE
            instance.syncMarkerNameRemap = syncMarkerNameRemap
            // A missing or out-of-range weight counts as 0, and the final weight is sample times
            // node weight. For example, 0.6 times 0.5 gives 0.3.
            val sampleWeight = weightsForInstances?.getOrNull(sampleIndex)?.coerceIn(0f, 1f) ?: 0f
            instance.setGraphPlaybackWeight(sampleWeight * nodeWeight)
            val wasSelfDriving = instance.selfDriving
            // Self-driving is switched off only for the duration of physTick, so the node's own
            // effective speed and delta time drive the step. The previous flag is restored right
            // after.
            instance.selfDriving = false
            instance.physTick(effectiveSpeed, context.animationDeltaTime)
            instance.selfDriving = wasSelfDriving
            traceSprintSamplePlayback(
                sampleIndex = sampleIndex,
                instance = instance,
                beforeState = beforeState,
                beforeTime = beforeTime,
                sampleWeight = sampleWeight,
                nodeWeight = nodeWeight,
                effectiveSpeed = effectiveSpeed,
                animationDeltaTime = context.animationDeltaTime
            )
        }
        updateBlendSpaceCompletion(weightsForInstances)
        updateBlendSpaceLifecycleWeight(context)
        // Samples are aligned after every instance has ticked, and before the sync owner and
        // snapshots are computed from them.
        alignInternalSamplesAfterTick(context.isTeleporting)
        val outputSyncOwner = refreshOutputSyncInstance(
            context = graphCtx,
            animationDeltaTime = context.animationDeltaTime,
            nodeWeight = nodeWeight
        )
        publishBlendSpaceNotifySnapshots(
            updateContext = context,
            graphContext = graphCtx,
            definition = definition,
            effectiveSpeed = effectiveSpeed,
            notifyTriggerWeightThreshold = notifyTriggerWeightThreshold,
            notifyTriggerMode = notifyTriggerMode,
            forceInactive = false,
            syncOwnerInstance = outputSyncOwner
        )
        // Root motion is gathered after ticking and alignment, so it reflects the post-tick times.
        for ((sampleIndex, instance) in internalAnimationInstances) {
            updateInternalSampleRootMotion(
                sampleIndex = sampleIndex,
                instance = instance,
                context = graphCtx
            )
        }
        val notifySampleIndices = selectBlendSpaceNotifySampleIndices(
            weights = smoothedWeights,
            instanceIndices = internalAnimationInstances.keys,
            mode = notifyTriggerMode,
            notifyTriggerWeightThreshold = notifyTriggerWeightThreshold
        )
        notifySampleIndices.forEach { sampleIndex ->
            val instance = internalAnimationInstances[sampleIndex] ?: return@forEach
            // The notify source is the sample's animation name, falling back to "sampleN" when it
            // is blank or missing.
            val sampleSource = sampleByIndex?.get(sampleIndex)?.animation?.takeIf { it.isNotBlank() } ?: "sample${sampleIndex}"
            // Notify ticks are deferred to the controller instead of firing inside this update.
            // The trigger weight is read when the tick runs.
            graphCtx.animController.deferGraphNotifyTick {
                instance.tick(
                    context = context.notifyContext,
                    dispatch = AnimationNotifyDispatchContext(
                        source = AnimationNotifyDispatchSource.QUEUED_BLENDSPACE,
                        triggerWeight = instance.currentWeight,
                        triggerWeightThreshold = notifyTriggerWeightThreshold,
                        sourceNodeId = sampleSource
                    )
                )
            }
        }
        if (context.forceUpdate && nodeWeight <= 0.001f) {
            syncZeroWeightSampleTimes()
        }
        publishClipTiming(effectiveSpeed)
    }

    private fun publishBlendSpaceNotifySnapshots(
        updateContext: UpdateContext,
        graphContext: GraphContext,
        definition: BlendSpaceDefinition,
        effectiveSpeed: Float,
        notifyTriggerWeightThreshold: Float,
        notifyTriggerMode: BlendSpaceNotifyTriggerMode,
        forceInactive: Boolean,
        syncOwnerInstance: AnimationPlaybackInstance?
    ) {
        val level = graphContext.animatable.animLevel ?: return
        // Snapshots are published only on the server, and only once a level and the sample map
        // exist.
        if (level.isClientSide) return
        val samples = sampleByIndex ?: return
        // When forced inactive, every sample instance is published so that all of them report
        // weight 0 and stop playing. Otherwise only the samples chosen for notifies are published.
        val publishedSampleIndices = if (forceInactive) {
            internalAnimationInstances.keys
        } else {
            selectBlendSpaceNotifySampleIndices(
                weights = smoothedWeights,
                instanceIndices = internalAnimationInstances.keys,
                mode = notifyTriggerMode,
                notifyTriggerWeightThreshold = notifyTriggerWeightThreshold
            )
        }
        publishedSampleIndices.forEach { sampleIndex ->
            val instance = internalAnimationInstances[sampleIndex] ?: return@forEach
            val sampleSource = samples[sampleIndex]?.animation?.takeIf { it.isNotBlank() } ?: "sample$sampleIndex"
            // The play rate is clamped so a NaN, infinite or negative product is published as 0,
            // and the playing flag below is then false. For example, speed 1.5 times effective
            // speed 0.8 publishes 1.2.
            val playRate = (instance.speed * effectiveSpeed).let { raw ->
                if (!raw.isFinite() || raw < 0f) 0f else raw
            }
            // Without a node-level sync owner, each sample instance acts as its own owner when
            // deciding whether it may generate sync-group notifies.
            val notifySyncOwner = syncOwnerInstance ?: instance
            val canGenerateNotifies = graphContext.animController.shouldGenerateSyncGroupNotifies(notifySyncOwner)
            graphContext.animController.publishServerAnimationNotifyPlayer(
                AnimationNotifyPlayerSnapshot(
                    "${graphInstance.definition.id}:${definition.id}:${this.definition.id}:${sampleIndex}",
                    AnimationNotifyDispatchSource.QUEUED_BLENDSPACE,
                    instance.animIndex,
                    instance.maxLength,
                    instance.effectiveLoop,
                    null,
                    instance.time,
                    instance.typedTime,
                    playRate,
                    if (forceInactive) {
                        0f
                    } else {
                        instance.currentWeight.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
                    },
                    notifyTriggerWeightThreshold,
                    sampleSource,
                    this.definition.id,
                    !forceInactive && playRate > 0f,
                    instance.registeredNotifiesSnapshot(),
                    updateContext.notifyContext,
                    level.gameTime,
                    instance,
                    syncOwnerInstance,
                    canGenerateNotifies
                )
            )
        }
    }

    private fun resolveStateMachinePlayRate(context: UpdateContext, graphContext: GraphContext): Float {
        // REUSE updates return a rate of 0, so nothing advances when a cached pose is reused.
        if (context.updateMode == GraphUpdateMode.REUSE) return 0f
        val notifyContext = context.notifyContext ?: return 1f
        // With no notify context, or a blank state machine id, the rate is 1. Otherwise the
        // machine-scoped key is tried first, then the unscoped key, then 1.
        val machineId = notifyContext.stateMachineId?.takeIf { it.isNotBlank() } ?: return 1f
        val scopedKey = "stateMachine.playRate.$machineId"
        return readPlayRate(graphContext.getGraphParameter(scopedKey))
            ?: readPlayRate(graphContext.getGraphParameter("stateMachine.playRate"))
            ?: 1f
    }

    private fun resolveNotifyTriggerWeightThreshold(
        context: GraphContext,
        definition: BlendSpaceDefinition
    ): Float {
        // A finite camelCase parameter takes priority over the snake_case one, and either one
        // overrides the definition value. A NaN default means the definition value applies when
        // neither parameter is set.
        val nodeOverride = (
            getFloatParameter("notifyTriggerWeightThreshold", Float.NaN, context)
                ?.takeIf { it.isFinite() }
            ?: getFloatParameter("notify_trigger_weight_threshold", Float.NaN, context)
                ?.takeIf { it.isFinite() }
        )
        val threshold = nodeOverride ?: definition.triggerWeightThreshold
        // Thresholds that are NaN, infinite or negative fall back to 0.001, so a threshold of 0 is
        // kept as 0 but -0.5 becomes 0.001.
        return if (!threshold.isFinite() || threshold < 0f) 0.001f else threshold
    }

}

private data class BlendSpaceSyncGroupBinding(

    val owner: AnimationPlaybackInstance,
    val requesterToken: String? = null
)
