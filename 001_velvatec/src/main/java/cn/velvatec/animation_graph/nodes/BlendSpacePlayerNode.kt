/*
 * Runs a blend space inside the animation graph: it keeps one playback instance per sample
 * animation, turns the x/y inputs into per-sample weights, and blends the sampled poses and root
 * motion by those weights. onInitialize reads parameters, looks up and validates the definition,
 * resolves the source model, then builds either a sorted 1D sample list or a Delaunay
 * triangulation and creates the internal instances. Each onUpdate smooths the inputs and weights
 * and ticks every instance with its share of the node weight. It then aligns sample times,
 * refreshes an output sync instance that stands for the whole blend space, queues notifies and
 * stores a root-motion delta per sample. onEvaluate later reads the smoothed weights and those
 * stored deltas to build its output. Smoothed x, y and weights are shared between update and
 * evaluate and are reset whenever the node goes inactive; the first active update after a reset
 * snaps to the targets instead of easing towards them.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import cn.velvatec.animation_graph.definition.BlendSpaceSample
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.util.BlendSpaceSampleTimeSync
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import org.slf4j.LoggerFactory
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchContext
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchSource
import cn.velvatec.animation.playback.notify.AnimationNotifyPlayerSnapshot
import cn.velvatec.animation_graph.definition.BlendSpaceNotifyTriggerMode
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.definition.BlendSpaceAxis
import kotlin.math.abs
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationIndex
import cn.velvatec.animation_graph.data.ActiveAnimationData
import org.slf4j.Logger
import cn.velvatec.animation.playback.controller.effectiveSyncMarkers
import cn.velvatec.animation.playback.controller.effectiveUniqueMarkerNames
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation.root_motion.sampling.RootMotionSampling
import cn.velvatec.animation_graph.util.RootMotionPoseStripper
import net.minecraft.world.phys.Vec3
import java.util.Locale
import org.joml.Quaternionf
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.FMLEnvironment

/**
 * 混合空间播放节点。
 *
 * 内部按采样点管理多个子 AnimationPlaybackInstance。
 */
class BlendSpacePlayerNode : NodeInstance() {
    // ================= 基础状态 =================

    private var blendSpaceDefinition: BlendSpaceDefinition? = null

    /**
     * 上一活跃帧的平滑参数。
     */
    private var smoothedX: Float? = null

    /**
     * Vertical counterpart of smoothedX. For 1D blend spaces onUpdate keeps it at 0, so
     * computeWeights always receives a value.
     */
    private var smoothedY: Float? = null

    /**
     * Per-sample weights indexed by sampleIndex and sized to the definition's requiredInputCount.
     * It is null until the first active update after a reset; until then, evaluation computes
     * weights straight from the raw inputs.
     */
    private var smoothedWeights: FloatArray? = null

    /**
     * System.nanoTime of the last locomotion trace line, so that trace is written at most once
     * every 250 ms.
     */
    private var lastLocomotionChainTraceNanos: Long = 0L

    // 1D 预处理结果
    private var sortedSamples1D: List<BlendSpaceSample>? = null

    // 2D 预处理结果：Delaunay 三角网
    private var triangles: List<Triangle>? = null

    /**
     * Samples keyed by their sampleIndex, which need not match their position in
     * definition.samples. The triangulation refers to list positions, while this map and the
     * weight arrays use sampleIndex.
     */
    private var sampleByIndex: Map<Int, BlendSpaceSample>? = null

    /**
     * Keyed by sampleIndex, so keys can have gaps. A sample gets no instance if its animation name
     * is blank, its sampleN input port is connected, or its clip is missing from the model.
     */
    private val internalAnimationInstances: MutableMap<Int, AnimationPlaybackInstance> = mutableMapOf()

    /**
     * Per-sample root-motion baseline, last delta and last good pose. An instance's onRefresh
     * callback replaces its entry with a fresh state.
     */
    private val internalSampleStates: MutableMap<Int, InternalSampleState> = mutableMapOf()

    /**
     * Cleared and refilled on every evaluate, holding outputs only for the active internal
     * samples.
     */
    private val internalSampleCache = mutableMapOf<Int, NodeOutput>()

    /**
     * Separate instance that represents the blend space in its sync group by mirroring one chosen
     * sample. It is rebuilt when that sample or its animation changes.
     */
    private var outputSyncInstance: AnimationPlaybackInstance? = null

    /**
     * Sample the output sync instance was built from. A different sample on a later frame forces a
     * new instance.
     */
    private var outputSyncSourceSampleIndex: Int? = null

    /**
     * Result of the last time alignment. If it ran in MARKER mode with valid markers, its leader
     * is preferred as the output sync sample.
     */
    private var lastInternalSampleSyncResult: BlendSpaceSampleTimeSync.AlignResult? = null

    /**
     * Last sprint sync trace key, so an identical line is not logged twice in a row.
     */
    private var lastSprintBlendSyncTraceKey: String? = null

    /**
     * Last trace line per key: sampleIndex for playback traces, -sampleIndex-1 for evaluate
     * traces. A line is only logged again when its content changes.
     */
    private val lastSprintSamplePlaybackTraceByKey = mutableMapOf<Int, String>()

    // ================= 播放参数 =================

    private var playSpeed: Float = 1.0f

    /**
     * When false, instances play once, completion is tracked and the lifecycle weight fades out
     * near the end.
     */
    private var loopEnabled: Boolean = true

    /** 进入时渐入时间（秒） */
    private var inTransitionTime: Float = 0.0f

    /** 退出时渐出时间（秒） */
    private var outTransitionTime: Float = 0.0f

    /**
     * Fade weight in 0..1. It moves towards 1 while playing and towards 0 while exiting, at rates
     * set by the in and out transition times.
     */
    private var lifecycleWeight: Float = 0.0f

    /**
     * Delta time summed since the last lifecycle reset; reported as elapsed when it exceeds the
     * clip time.
     */
    private var lifecycleElapsed: Float = 0.0f

    /**
     * Recomputed every update: true while playback is released, a one-shot has completed, or the
     * natural exit window is reached.
     */
    private var lifecycleExiting: Boolean = false

    /**
     * Set once every active one-shot sample has reached its end. While true, idle instances are
     * not restarted in onUpdate.
     */
    private var completedOneShotPlayback: Boolean = false

    /**
     * When set, the graph parameters clip.<tag>.timeRemaining and clip.<tag>.playRate are written
     * each update.
     */
    private var clipTag: String? = null

    /**
     * Model whose clip set the samples are loaded from; it can differ from the model of the
     * animated entity.
     */
    private var sourceModelIndex: ModelIndex? = null

    /**
     * Origin of the source model, used to resolve the root-motion bone for the internal samples.
     */
    private var sourceModelOrigin: ModelOrigin? = null

    // ================= 同步参数 =================

    private var syncGroupName: String? = null

    /**
     * Parsed from sync_method/syncMethod. fromString is told whether a sync group name exists, so
     * the group must be resolved first.
     */
    private var syncMethod: AnimationPlaybackInstance.SyncMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC

    /**
     * Sync role passed on to the effective sync binding of the output instance.
     */
    private var syncRole: AnimationPlaybackInstance.SyncRole = AnimationPlaybackInstance.SyncRole.CAN_BE_LEADER

    /**
     * Passed into the effective sync binding together with the group, method and role.
     */
    private var overridePositionAsLeader: Boolean = false

    // ================= 跨资产 Marker 名映射 =================

    private var syncMarkerNameRemap: Map<String, String> = emptyMap()

    // ================= 根运动去偏航 =================

    private var stripRootMotionPoseYaw: Boolean = false

    /**
     * Bone name handed to the stripper as the yaw root; null when both parameter names are blank.
     */
    private var stripRootMotionPoseYawBone: String? = null

    /**
     * Starts true, so the very first active update snaps inputs and weights instead of easing from
     * nothing.
     */
    private var resetSmoothingOnNextActiveUpdate: Boolean = true

    // ================= 生命周期 =================

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)

        // 1. 读取播放参数
        refreshPlaybackParameters(context)

        // 读取同步参数（下划线命名优先，驼峰命名兜底）
        val syncGroupRaw = getStringParameter("sync_group", "", context)
        val finalSyncGroup = if (syncGroupRaw.isBlank()) {
            getStringParameter("syncGroup", "", context)
        } else {
            syncGroupRaw
        }
        syncGroupName = finalSyncGroup.takeIf { it.isNotBlank() }

        val syncMethodRaw = getStringParameter("sync_method", "", context)
        val finalSyncMethod = if (syncMethodRaw.isBlank()) {
            getStringParameter("syncMethod", "", context)
        } else {
            syncMethodRaw
        }
        // Relies on syncGroupName set just above; a blank group name changes how the method string
        // is read.
        syncMethod = AnimationPlaybackInstance.SyncMethod.fromString(finalSyncMethod, syncGroupName != null)

        val syncRoleRaw = getStringParameter("sync_role", "", context)
        val finalSyncRole = if (syncRoleRaw.isBlank()) {
            getStringParameter("syncRole", "CAN_BE_LEADER", context)
        } else {
            syncRoleRaw
        }
        // The CAN_BE_LEADER default reaches fromString only when both role names are blank.
        syncRole = AnimationPlaybackInstance.SyncRole.fromString(finalSyncRole)

        // Either spelling set to true enables it; unlike the string parameters, neither name takes
        // precedence.
        overridePositionAsLeader = getBoolParameter("override_position_as_leader", false, context) ||
            getBoolParameter("overridePositionAsLeader", false, context)

        // Read here so instances created below get the remap. refreshPlaybackParameters reads it
        // again on every update.
        refreshSyncMarkerNameRemap(context)

        // For the id the precedence flips: camelCase blendSpaceId wins, and blend_space_id is read
        // only when it is blank.
        val finalBlendSpaceId = run {
            val blendSpaceIdRaw = getStringParameter("blendSpaceId", "", context)
            if (blendSpaceIdRaw.isBlank()) getStringParameter("blend_space_id", "", context) else blendSpaceIdRaw
        }

        // Each early return leaves blendSpaceDefinition null. onUpdate then returns at once and
        // onEvaluate returns an empty pose with zero root motion.
        if (finalBlendSpaceId.isBlank()) {
            logger.error("BlendSpacePlayerNode 缺少 blendSpaceId/blend_space_id 参数")
            return
        }

        // 2. 从图资源池获取 BlendSpace 定义
        val blendSpace = context.graphDefinition.findBlendSpace(finalBlendSpaceId)
        if (blendSpace == null) {
            val available = context.graphDefinition.blendSpaces.joinToString(",") { it.id }
                .ifBlank { "<空>" }
            logger.error(
                "BlendSpacePlayerNode {}: 找不到混合空间 '{}' graph={} available=[{}]",
                definition.id,
                finalBlendSpaceId,
                context.graphDefinition.id,
                available
            )
            return
        }

        // 2.1 校验混合空间定义
        val errors = blendSpace.validate()
        // Only messages carrying the severe prefix abort initialization; the others are logged as
        // warnings and setup continues.
        if (errors.isNotEmpty()) {
            errors.forEach { err ->
                if (err.startsWith("[严重]")) {
                    logger.error("BlendSpace 定义校验失败: {} -> {}", blendSpace.id, err)
                } else {
                    logger.warn("BlendSpace 定义校验警告: {} -> {}", blendSpace.id, err)
                }
            }
            if (errors.any { it.startsWith("[严重]") }) {
                return
            }
        }

        blendSpaceDefinition = blendSpace
        // Built before the source model is resolved, so index lookups work even if that step fails
        // and no instances get created.
        sampleByIndex = blendSpace.samples.associateBy { it.sampleIndex }

        // 3. 解析源模型
        if (resolveSourceModel(context) == null) {
            // On failure the definition stays set, but no sorted list, triangulation or internal
            // instances exist.
            return
        }

        // 4.1 预处理采样空间数据
        if (blendSpace.is1D()) {
            // 1D weighting scans neighbouring pairs in this sorted order; 2D weighting searches
            // the triangles built in the other branch.
            sortedSamples1D = blendSpace.getSortedSamples()
        } else {
            triangles = buildDelaunayTriangulation(blendSpace.samples)
        }

        // 4.2 初始化内部动画实例
        initializeInternalAnimationInstances(context, blendSpace)
        // Seeds clip.<tag>.timeRemaining with the longest sample clip, so readers have a value
        // before the first update writes the live one.
        publishInitialClipTimeRemaining()

        if (logger.isDebugEnabled) {
            logger.debug(
                "[BlendSpaceInit] node={} graph={} blendSpace={} type={} samples={} internalSamples={}",
                definition.id,
                context.graphDefinition.id,
                blendSpace.id,
                blendSpace.type,
                blendSpace.sampleCount,
                internalAnimationInstances.keys.sorted()
            )
        }
    }

    /**
     * Picks the model the sample clips come from. Each source parameter is taken from the first
     * non-blank of its alias names and passed with the entity's current model index to
     * resolveClipSourceModelIndex. On success it stores the index and origin; when no index
     * results it logs the returned error and returns null.
     */
    private fun resolveSourceModel(context: GraphContext): ModelIndex? {
        val model = context.modelController.model
        val currentIndex = model?.index
        val sourceModelIndexParam = firstNonBlankStringParameter(context, "sourceModelIndex", "source_model_index")
        val sourceModelPathParam = firstNonBlankStringParameter(
            context,
            "sourceModelPath",
            "source_model_path",
            "modelPath",
            "model_path"
        )
        val sourceModelTypeParam = firstNonBlankStringParameter(
            context,
            "sourceModelType",
            "source_model_type",
            "modelType",
            "model_type"
        )

        val resolved = resolveClipSourceModelIndex(
            sourceModelIndexParam,
            sourceModelPathParam,
            sourceModelTypeParam,
            currentIndex
        )
        val idx = resolved.modelIndex
        if (idx == null) {
            logger.error("BlendSpacePlayerNode ${definition.id}: ${resolved.error ?: "无法获取ModelIndex"}")
            return null
        }

        sourceModelIndex = idx
        // The live model's origin is reused when the source is that same model; any other index
        // has its origin looked up by index.
        sourceModelOrigin = if (idx == currentIndex) {
            context.modelController.model?.origin
        } else {
            ModelOrigin.getOrEmpty(idx)
        }
        return idx
    }

    /**
     * Returns the value of the first alias, in the order given, that is not blank, or null if
     * every alias is blank.
     */
    private fun firstNonBlankStringParameter(context: GraphContext, vararg names: String): String? {
        return names.asSequence()
            .map { getStringParameter(it, "", context) }
            .firstOrNull { it.isNotBlank() }
    }

    /**
     * Per-frame driver. Its order matters: instances are ticked first, then their times are
     * aligned. The output sync instance copies the aligned leader, snapshots and queued notifies
     * see the new state, and root-motion deltas are taken from the aligned times.
     */
    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        val graphCtx = context.graphContext ?: return
        val definition = blendSpaceDefinition ?: return
        refreshPlaybackParameters(graphCtx)
        // Every internal instance has its sync binding refreshed with no binding each frame. Only
        // the output sync instance receives a binding later, in refreshOutputSyncInstance.
        clearInternalSyncGroupBindings(graphCtx)

        // Inactive: lifecycle and smoothing are reset so the next activation starts fresh. Every
        // sample then gets a zero-weight snapshot and all instance weights are zeroed.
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

        // REUSE frames leave times, weights and smoothing untouched; only parameters and bindings
        // were refreshed above.
        if (context.updateMode == GraphUpdateMode.REUSE) return

        // On the client, a debug preview for this blend space overrides the x/y parameters, but
        // only for the entity id it names.
        val preview = getClientBlendSpacePreview(definition.id)
        val entityId = (graphCtx.animatable.animatable as? Entity)?.id
        val previewMatchesEntity = preview != null && entityId != null && preview.entityId == entityId

        val rawX = if (previewMatchesEntity) preview.x else getFloatParameter("x", 0.0f, graphCtx)
        // 1D spaces always use y = 0, whatever the parameter holds.
        val rawY = if (!definition.is2D()) 0.0f else if (previewMatchesEntity) preview.y else getFloatParameter("y", 0.0f, graphCtx)

        val normalizedX = definition.axisX.normalizeInput(rawX)
        val normalizedY = definition.axisY?.normalizeInput(rawY) ?: 0.0f

        // First active update after a reset: inputs and weights snap to their targets, so the
        // blend does not ease in from stale values.
        if (resetSmoothingOnNextActiveUpdate) {
            smoothedX = normalizedX
            smoothedY = if (definition.is2D()) normalizedY else 0.0f
            smoothedWeights = computeWeights(smoothedX!!, smoothedY!!).copyOf()
            resetSmoothingOnNextActiveUpdate = false
        } else {
            // Two smoothing stages: the inputs ease towards their targets first, target weights
            // come from the eased inputs, and the weights then move towards those targets at a
            // capped speed.
            smoothedX = smoothParameter(context, smoothedX, normalizedX, definition.inputSmoothTime, definition.axisX)
            smoothedY = if (definition.is2D()) smoothParameter(context, smoothedY, normalizedY, definition.inputSmoothTime, definition.axisY) else 0.0f
            val targetWeights = computeWeights(smoothedX!!, smoothedY!!)
            smoothedWeights = smoothWeights(context, targetWeights, definition.effectiveTargetWeightInterpolationSpeedPerSec)
        }

        // Diagnostic trace only for blend spaces whose id starts with player_move. It is throttled
        // to one line per 250 ms and lists up to four positive samples by descending weight.
        if (definition.id.startsWith("player_move") &&
            DbeRuntimeDiagnostics.playerInputTraceEnabled() &&
            logger.isInfoEnabled
        ) {
            val now = System.nanoTime()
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
        // Example: overall speed 1.5 with a state-machine play rate of 0.5 gives 0.75, which is
        // passed to physTick for every sample. On REUSE frames the play rate is 0.
        val effectiveSpeed = overallSpeed * stateMachinePlayRate
        val notifyTriggerWeightThreshold = resolveNotifyTriggerWeightThreshold(graphCtx, definition)
        val notifyTriggerMode = resolveNotifyTriggerMode(graphCtx, definition)

        // Node weight clamped to 0..1; it scales each sample's graph playback weight below.
        val nodeWeight = weight.coerceIn(0f, 1f)
        val weightsForInstances = smoothedWeights
        // A forced update of an effectively weightless node that is neither restarting nor
        // releasing does not tick the instances. Weights are zeroed, completion and lifecycle
        // still advance, and syncZeroWeightSampleTimes rebases root-motion times so no jump is
        // reported later.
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

        // Idle instances are restarted unless a one-shot play has already completed, which keeps a
        // finished one-shot from looping again.
        for ((sampleIndex, instance) in internalAnimationInstances) {
            if (instance.state == AnimationPlaybackState.IDLE) {
                if (!completedOneShotPlayback) {
                    instance.start()
                }
            }
            val beforeTime = instance.typedTime
            val beforeState = instance.state
            instance.speed = playSpeed
            instance.loopOverride = if (loopEnabled) AnimationLoop.TRUE else AnimationLoop.ONCE
            instance.syncMarkerNameRemap = syncMarkerNameRemap
            // Example: sample weight 0.6 and node weight 0.5 give a graph playback weight of 0.3;
            // a sample without a smoothed weight gets 0.
            val sampleWeight = weightsForInstances?.getOrNull(sampleIndex)?.coerceIn(0f, 1f) ?: 0f
            instance.setGraphPlaybackWeight(sampleWeight * nodeWeight)
            val wasSelfDriving = instance.selfDriving
            // selfDriving is forced off only for the duration of this physTick and restored
            // afterwards.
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
        // Alignment rewrites instance times after the tick, so the output sync instance and the
        // root-motion deltas below see the aligned times.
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
        // Deltas are stored for every internal sample, not only active ones, so each sample's time
        // baseline keeps up while it is weightless.
        for ((sampleIndex, instance) in internalAnimationInstances) {
            updateInternalSampleRootMotion(
                sampleIndex = sampleIndex,
                instance = instance,
                context = graphCtx
            )
        }
        // The chosen samples' notify ticks are deferred to the animation controller rather than
        // run now. Each carries the instance's current weight, the threshold and the sample's
        // animation name.
        val notifySampleIndices = selectBlendSpaceNotifySampleIndices(
            weights = smoothedWeights,
            instanceIndices = internalAnimationInstances.keys,
            mode = notifyTriggerMode,
            notifyTriggerWeightThreshold = notifyTriggerWeightThreshold
        )
        notifySampleIndices.forEach { sampleIndex ->
            val instance = internalAnimationInstances[sampleIndex] ?: return@forEach
            val sampleSource = sampleByIndex?.get(sampleIndex)?.animation?.takeIf { it.isNotBlank() } ?: "sample${sampleIndex}"
            graphCtx.animController.deferGraphNotifyTick {
                instance.tick(
                    notifyContext = context.notifyContext,
                    notifyDispatchContext = AnimationNotifyDispatchContext(
                        source = AnimationNotifyDispatchSource.QUEUED_BLENDSPACE,
                        triggerWeight = instance.currentWeight,
                        triggerWeightThreshold = notifyTriggerWeightThreshold,
                        sampleSource = sampleSource
                    )
                )
            }
        }
        // Reached with zero weight only on a forced restart or release, because other weightless
        // forced updates returned earlier. Root-motion times are rebased here too.
        if (context.forceUpdate && nodeWeight <= 0.001f) {
            syncZeroWeightSampleTimes()
        }
        publishClipTiming(effectiveSpeed)
    }

    /**
     * Server side only. Sends the controller one snapshot per selected sample, or for every
     * instance when forceInactive, with clip, times, play rate, weight and registered notifies.
     * The key joins graph, blend space, node and sample index, so each sample is tracked
     * separately.
     */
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
        if (level.isClientSide) return
        val samples = sampleByIndex ?: return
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
            // Non-finite or negative combined rates are reported as 0, which also marks the
            // snapshot as not playing.
            val playRate = (instance.speed * effectiveSpeed).let { raw ->
                if (!raw.isFinite() || raw < 0f) 0f else raw
            }
            // Without an output sync instance, each sample is its own owner when the controller
            // decides whether sync-group notifies may be generated.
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

    /**
     * Returns 0 on REUSE frames and 1 outside a state machine. Otherwise it reads the
     * machine-scoped key, then the unscoped key, then falls back to 1; invalid or negative values
     * fall through to the next source.
     */
    private fun resolveStateMachinePlayRate(context: UpdateContext, graphContext: GraphContext): Float {
        if (context.updateMode == GraphUpdateMode.REUSE) return 0f
        val notifyContext = context.notifyContext ?: return 1f
        val machineId = notifyContext.stateMachineId?.takeIf { it.isNotBlank() } ?: return 1f
        val scopedKey = "stateMachine.playRate.$machineId"
        return readPlayRate(graphContext.getGraphParameter(scopedKey))
            ?: readPlayRate(graphContext.getGraphParameter("stateMachine.playRate"))
            ?: 1f
    }

    /**
     * A finite node parameter overrides the definition's threshold, with the camelCase name
     * checked first.
     */
    private fun resolveNotifyTriggerWeightThreshold(
        context: GraphContext,
        definition: BlendSpaceDefinition
    ): Float {
        val nodeOverride = (
            getFloatParameter("notifyTriggerWeightThreshold", Float.NaN, context)
                ?.takeIf { it.isFinite() }
            ?: getFloatParameter("notify_trigger_weight_threshold", Float.NaN, context)
                ?.takeIf { it.isFinite() }
        )
        val threshold = nodeOverride ?: definition.triggerWeightThreshold
        // Non-finite or negative thresholds become 0.001, the same epsilon that marks a sample as
        // active.
        return if (!threshold.isFinite() || threshold < 0f) 0.001f else threshold
    }

    // ========== 辅助方法 ==========

    private fun resolveNotifyTriggerMode(
        context: GraphContext,
        definition: BlendSpaceDefinition
    ): BlendSpaceNotifyTriggerMode {
        // The camelCase name wins; if both names are blank, the definition's mode is used.
        val nodeOverride = getStringParameter("notifyTriggerMode", "", context)
            .ifBlank { getStringParameter("notify_trigger_mode", "", context) }
            .takeIf { it.isNotBlank() }
            ?.let { BlendSpaceNotifyTriggerMode.fromString(it) }

        return nodeOverride ?: definition.notifyTriggerMode
    }

    /**
     * Accepts numbers and numeric strings. Anything else, and non-finite or negative rates, return
     * null so the caller moves on to its next source.
     */
    private fun readPlayRate(value: Any?): Float? {
        val rate = when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        } ?: return null
        return rate.takeIf { it.isFinite() && it >= 0f }
    }

    /**
     * Copies each active sample's current time into its root-motion state and marks it
     * initialised. The next delta then starts from here instead of spanning frames the node did
     * not tick.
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
            // Reuses the previous output, or an empty pose with zero root motion if nothing has
            // been cached yet.
            return cachedOutput ?: NodeOutput(PoseData.empty(), RootMotionData.ZERO)
        }
        return super.onUpdateEvaluate(context, updateContext)
    }

    /**
     * Builds the node output from the smoothed weights, or from weights computed on the raw inputs
     * before the first active update. Only active internal samples are sampled, poses and root
     * motion are blended by weight, and lifecycle data is attached.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val ctx = context
        val definition = blendSpaceDefinition ?: run {
            logger.warn("BlendSpacePlayerNode 未初始化，返回空姿态")
            return NodeOutput(PoseData.empty(), RootMotionData.ZERO)
        }

        val preview = getClientBlendSpacePreview(definition.id)
        val entityId = (ctx.animatable.animatable as? Entity)?.id
        val previewMatchesEntity = preview != null && entityId != null && preview.entityId == entityId

        // Before any active update, x and y come straight from the preview or the parameters:
        // normalised, but not smoothed.
        val x = smoothedX ?: definition.axisX.normalizeInput(
            if (previewMatchesEntity) preview.x else getFloatParameter("x", 0f, ctx)
        )
        val y = smoothedY ?: definition.axisY?.normalizeInput(
            if (definition.is2D()) {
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

        // Only samples above 0.001 that also have an internal instance are evaluated, so
        // weightless samples cost no pose sampling.
        val activeSampleIndices = selectActiveInternalSampleIndices(finalWeights, internalAnimationInstances.keys)

        val internalSamplesStartNs = beginEvaluateStageTiming()
        try {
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
        // Raw weights are passed on; blendPoses divides by their total. Weights at or below 0.001
        // are skipped.
        finalWeights.forEachIndexed { i, weight ->
            if (weight > 0.001f) {
                // A connected sampleN input takes precedence. Such samples never have an internal
                // instance, so the cache is the fallback only for unconnected ones.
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
            // Stripping runs again on the blended pose with the default root bone. copy replaces
            // the blended pose's metadata with the blend-space id, inputs and active weights.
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
        // anyValue carries the lifecycle summary from blendSpaceLifecycleData as a map.
        return NodeOutput(
            finalPose,
            resultRootMotion
        ).copy(anyValue = blendSpaceLifecycleData(definition).toMap())
    }

    // ========== 生命周期 ==========

    override fun onActivate() {
        // Resets lifecycle and smoothing so the first update snaps, and restarts any idle
        // instance.
        resetBlendSpaceLifecycle()
        resetBlendSpaceSmoothing()
        for (instance in internalAnimationInstances.values) {
            if (instance.state == AnimationPlaybackState.IDLE) {
                instance.start()
            }
        }
    }

    /**
     * Full reset: drops the output sync instance, force-resets every internal instance and zeroes
     * their root-motion baselines, so reactivation starts with no stale delta or time.
     */
    override fun onDeactivate() {
        clearOutputSyncInstance()
        for (instance in internalAnimationInstances.values) {
            instance.forceReset()
        }
        for (state in internalSampleStates.values) {
            state.prevAnimTime = 0f
            state.hasInitializedTime = false
            state.lastRootMotion = RootMotionData.ZERO
        }
        resetBlendSpaceLifecycle()
        resetBlendSpaceSmoothing()
    }

    /**
     * For updates during which the node stays inactive. Publishes zero-weight snapshots for all
     * samples, then clears state the same way as the inactive branch of onUpdate.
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

    /**
     * Unregisters every internal instance from external sync groups before discarding it;
     * afterwards the node has no instances or sample state.
     */
    override fun onDestroy() {
        clearOutputSyncInstance()
        for (instance in internalAnimationInstances.values) {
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
        val weights = smoothedWeights ?: return emptyList()
        if (weights.isEmpty()) return emptyList()
        // Highest positive weight among samples backed by an internal instance
        var bestIndex = -1
        var bestWeight = 0f
        for (i in weights.indices) {
            val w = weights[i]
            if (w > bestWeight && internalAnimationInstances.containsKey(i)) {
                bestWeight = w
                bestIndex = i
            }
        }
        // When no positive weight has an instance, bestIndex stays -1 and the lookup yields an
        // empty list.
        return internalAnimationInstances[bestIndex]?.let { listOf(it) } ?: emptyList()
    }

    // ========== 权重计算 ==========

    private fun computeWeights(x: Float, y: Float): FloatArray {
        val definition = blendSpaceDefinition ?: return FloatArray(0)
        // Sized by requiredInputCount and indexed by sampleIndex; the writers below skip any
        // sample index outside this array.
        val sampleCount = definition.requiredInputCount
        val weights = FloatArray(sampleCount) { 0f }

        if (definition.is1D()) {
            compute1DWeights(x, weights)
        } else {
            compute2DWeights(x, y, weights)
        }

        return weights
    }

    /**
     * 计算 1D 混合空间权重。
     *
     * @param x 输入值
     * @param weights 输出权重数组
     */
    private fun compute1DWeights(x: Float, weights: FloatArray) {
        val samples = sortedSamples1D ?: return
        if (samples.isEmpty()) return

        // 钳位到范围
        if (x <= samples.first().x) {
            // Inputs at or beyond either end give that end sample full weight, and every other
            // weight stays 0.
            val first = samples.first()
            if (first.sampleIndex in weights.indices) {
                weights[first.sampleIndex] = 1.0f
            }
            return
        }
        if (x >= samples.last().x) {
            val last = samples.last()
            if (last.sampleIndex in weights.indices) {
                weights[last.sampleIndex] = 1.0f
            }
            return
        }

        // 查找相邻采样点
        for (i in 0 until samples.size - 1) {
            val s0 = samples[i]
            val s1 = samples[i + 1]
            if (x >= s0.x && x <= s1.x) {
                val range = s1.x - s0.x
                // Example: samples at x = 0 and x = 2 with input 0.5 give t = 0.25, so the weights
                // are 0.75 and 0.25. Samples closer together than 0.001 give the left one full
                // weight.
                val t = if (range > 0.001f) (x - s0.x) / range else 0.0f
                if (s0.sampleIndex in weights.indices) {
                    weights[s0.sampleIndex] = 1.0f - t
                }
                if (s1.sampleIndex in weights.indices) {
                    weights[s1.sampleIndex] = t
                }
                return
            }
        }
    }

    /**
     * 计算 2D 混合空间权重。
     *
     * 使用三角剖分 + 重心坐标插值。
     * 边界外时投影到最近边界。
     *
     * @param x 第一个输入值
     * @param y 第二个输入值
     * @param weights 输出权重数组
     */
    private fun compute2DWeights(x: Float, y: Float, weights: FloatArray) {
        val tris = triangles
        val bsDef = blendSpaceDefinition
        if (tris.isNullOrEmpty() || bsDef == null) {
            // 无三角形数据，降级到边界处理
            computeBoundaryWeights(x, y, weights)
            return
        }

        // 遍历所有三角形，找到包含该点的三角形
        for (triangle in tris) {
            // The first triangle whose barycentric coordinates are valid wins, so for a point on a
            // shared edge the earlier triangle in the list decides.
            val baryCoords = triangle.computeBarycentricCoordinates(x, y)

            if (baryCoords != null && baryCoords.isValid()) {
                // 找到包含点的三角形
                val normalized = baryCoords.clampAndNormalize()

                // 使用三角形顶点的 listIndex 定位采样
                val s0 = bsDef.samples.getOrNull(triangle.listIndex0)
                val s1 = bsDef.samples.getOrNull(triangle.listIndex1)
                val s2 = bsDef.samples.getOrNull(triangle.listIndex2)

                // Weights are added rather than assigned and then normalised, so every vertex's
                // share is kept even if two vertices map to one index.
                if (s0 != null && s0.sampleIndex in weights.indices) {
                    weights[s0.sampleIndex] += normalized.u
                }
                if (s1 != null && s1.sampleIndex in weights.indices) {
                    weights[s1.sampleIndex] += normalized.v
                }
                if (s2 != null && s2.sampleIndex in weights.indices) {
                    weights[s2.sampleIndex] += normalized.w
                }

                // 归一化权重
                normalizeWeights(weights)
                return
            }
        }

        // 点不在任何三角形内，处理边界外情况
        computeBoundaryWeights(x, y, weights)
    }

    /**
     * 处理边界外的情况。
     *
     * 1. 找到最近的三角形边
     * 2. 计算点在边上的投影
     * 3. 将该投影点作为重心坐标计算权重
     *
     * @param x 第一个输入值
     * @param y 第二个输入值
     * @param weights 输出权重数组
     */
    private fun computeBoundaryWeights(x: Float, y: Float, weights: FloatArray) {
        val tris = triangles
        val bsDef = blendSpaceDefinition ?: return
        if (bsDef.samples.isEmpty()) return

        // Prefer edge-projected weighting when triangulation is available.
        if (!tris.isNullOrEmpty()) {
            // Keeps the triangle whose nearest-edge projection is closest. Distances within 0.0001
            // count as equal and are decided by the smaller lowest sampleIndex, so the choice does
            // not depend on triangle order.
            var bestDistance = Float.MAX_VALUE
            var bestWeights: FloatArray? = null
            var bestMinSampleIndex = Int.MAX_VALUE

            // 遍历所有三角形，找到最近的投影
            for (triangle in tris) {
                val projection = triangle.projectToNearestEdge(x, y)
                if (projection != null) {
                    val (clampedBary, distance) = projection
                    val d = distance.toFloat()
                    val s0 = bsDef.samples.getOrNull(triangle.listIndex0)
                    val s1 = bsDef.samples.getOrNull(triangle.listIndex1)
                    val s2 = bsDef.samples.getOrNull(triangle.listIndex2)
                    val minSampleIndex = listOfNotNull(s0, s1, s2).minOfOrNull { it.sampleIndex }
                        ?: Int.MAX_VALUE

                    val shouldReplace =
                        d < bestDistance - 0.0001f ||
                        (abs(d - bestDistance) < 0.0001f && minSampleIndex < bestMinSampleIndex)

                    if (shouldReplace) {
                        bestDistance = d
                        bestMinSampleIndex = minSampleIndex

                        // Each candidate gets a fresh array, so the running best is never mixed
                        // with weights from earlier triangles.
                        val triangleWeights = FloatArray(weights.size)
                        val finalBary = clampedBary.clampAndNormalize()

                        if (s0 != null && s0.sampleIndex in triangleWeights.indices) {
                            triangleWeights[s0.sampleIndex] += finalBary.u
                        }
                        if (s1 != null && s1.sampleIndex in triangleWeights.indices) {
                            triangleWeights[s1.sampleIndex] += finalBary.v
                        }
                        if (s2 != null && s2.sampleIndex in triangleWeights.indices) {
                            triangleWeights[s2.sampleIndex] += finalBary.w
                        }

                        bestWeights = triangleWeights
                    }
                }
            }

            bestWeights?.let { selected ->
                for (i in weights.indices) {
                    weights[i] = selected[i]
                }
                normalizeWeights(weights)
                return
            }
        }

        // 无可用投影时退化为最近采样点（距离相同时取较小的 sampleIndex）
        var nearestSample: cn.velvatec.animation_graph.definition.BlendSpaceSample? = null
        // Reached when there are no triangles, or when no triangle returns a projection. The
        // nearest sample by distanceTo then gets weight 1, and near-equal distances go to the
        // smaller sampleIndex.
        var nearestDistance = Float.MAX_VALUE
        for (sample in bsDef.samples) {
            val dist = sample.distanceTo(x, y)
            val shouldReplace =
                dist < nearestDistance - 0.0001f ||
                (abs(dist - nearestDistance) < 0.0001f &&
                    nearestSample != null &&
                    sample.sampleIndex < nearestSample!!.sampleIndex)
            if (shouldReplace) {
                nearestDistance = dist
                nearestSample = sample
            }
        }
        nearestSample?.let { sample ->
            if (sample.sampleIndex in weights.indices) {
                weights[sample.sampleIndex] = 1.0f
            }
        }
    }

    /**
     * 归一化权重数组（总和为 1）。
     *
     * @param weights 权重数组
     */
    private fun normalizeWeights(weights: FloatArray) {
        // 钳位负值
        for (i in weights.indices) {
            if (weights[i] < 0.0f) weights[i] = 0.0f
        }

        // Example: 0.2, 0.6, -0.1 becomes 0.2, 0.6, 0 and then 0.25, 0.75, 0. A sum at or below
        // 0.001 leaves the clamped values unscaled.
        val sum = weights.sum()
        if (sum > 0.001f) {
            for (i in weights.indices) {
                weights[i] /= sum
            }
        }
    }

    /**
     * 平滑参数值。
     *
     * @param context 更新上下文
     * @param prev 上一帧值
     * @param target 目标值
     * @param smoothTime 平滑时间
     * @return 平滑后的值
     */
    private fun smoothParameter(
        context: UpdateContext,
        prev: Float?,
        target: Float,
        smoothTime: Float,
        axis: BlendSpaceAxis? = null,
    ): Float {
        // Snaps to the target when there is no smooth time, during a teleport, or without a
        // previous value. A non-positive frame time keeps the previous value.
        if (smoothTime <= 0f || context.isTeleporting || prev == null) return target

        val dt = context.deltaTime
        if (dt <= 0f) return prev

        val wrappedTarget = if (axis?.wrapInput == true) {
            wrapTargetToClosest(prev, target, axis)
        } else {
            target
        }

        // Linear step by dt/smoothTime. With smoothTime 0.2 s and dt 0.05 s, a quarter of the
        // remaining gap is covered each frame; a dt at or above smoothTime reaches the target at
        // once.
        val factor = (dt / smoothTime.coerceAtLeast(0.0001f)).coerceIn(0f, 1f)
        val smoothed = prev + (wrappedTarget - prev) * factor
        // A wrapping axis normalises the result back into its range after a step across the seam.
        return if (axis?.wrapInput == true) axis.normalizeInput(smoothed) else smoothed
    }

    /**
     * Shifts the target by one full range so that smoothing from prev takes the short way round.
     * Example: on a -180..180 axis with prev 170 and target -170, the difference -340 is below
     * -180, so the target becomes 190 and the step crosses the seam by 20 instead of 340.
     */
    private fun wrapTargetToClosest(prev: Float, target: Float, axis: BlendSpaceAxis): Float {
        val range = axis.max - axis.min
        if (range <= 0f) return target

        val half = range * 0.5f
        return when {
            target - prev > half -> target - range
            target - prev < -half -> target + range
            else -> target
        }
    }

    /**
     * 平滑权重。
     *
     * @param context 更新上下文
     * @param target 目标权重
     * @param speedPerSecond 插值速度
     * @return 平滑后的权重
     */
    private fun smoothWeights(
        context: UpdateContext,
        target: FloatArray,
        speedPerSecond: Float,
    ): FloatArray {
        // Teleports jump straight to a copy of the target weights.
        if (context.isTeleporting) return target.copyOf()

        return smoothBlendSpaceWeightsBySpeed(
            current = smoothedWeights,
            target = target,
            deltaTime = context.deltaTime,
            speedPerSecond = speedPerSecond,
        )
    }

    /**
     * 混合多个姿态。
     *
     * @param poses (姿态, 权重) 列表
     * @return 混合后的姿态
     */
    private fun blendPoses(poses: List<Pair<PoseData, Float>>): PoseData {
        if (poses.isEmpty()) {
            return PoseData.empty()
        }

        if (poses.size == 1) {
            return poses[0].first
        }

        // 多姿态混合：渐进累积混合，保证归一化准确
        val totalWeight = poses.sumOf { it.second.toDouble() }.toFloat()
        // With a total weight near zero, the first pose is returned unblended.
        if (totalWeight <= 0.001f) {
            return poses[0].first
        }

        // Sequential pairwise blend with alpha = w / (accumulated + w). Example: normalised
        // weights 0.5, 0.3, 0.2 blend the second pose in at 0.3/0.8 = 0.375 and the third at
        // 0.2/1.0 = 0.2.
        var accumulated = poses[0].first
        var accumulatedWeight = poses[0].second / totalWeight

        for (index in 1 until poses.size) {
            val (pose, weight) = poses[index]
            val normalizedWeight = weight / totalWeight
            val blendAlpha = normalizedWeight / (accumulatedWeight + normalizedWeight)
            accumulated = accumulated.blend(pose, blendAlpha)
            accumulatedWeight += normalizedWeight
        }

        return accumulated
    }

    /**
     * 混合多个 Root Motion。
     *
     * 使用 accumulateWithBlend 加权累积。
     *
     * @param rootMotions (运动, 权重) 列表
     * @return 混合后的运动
     */
    private fun blendRootMotions(rootMotions: List<Pair<RootMotionData, Float>>): RootMotionData {
        if (rootMotions.isEmpty()) {
            return RootMotionData.ZERO
        }

        if (rootMotions.size == 1) {
            return rootMotions[0].first
        }

        // 加权累积混合：逐个累积后补足到完整权重
        var result = RootMotionData.IDENTITY
        for ((rootMotion, weight) in rootMotions) {
            result = result.accumulateWithBlend(rootMotion, weight)
        }
        return result.makeUpToFullWeight()
    }

    /**
     * 计算子节点权重。
     *
     * 返回每个采样的动态权重。
     */
    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val baseWeight = updateContext.weight
        if (baseWeight <= 0f) return 0f

        // Ports named sampleN get the base weight times that sample's smoothed weight; other
        // ports, unparsable names or missing weights pass the base weight through. Example: base
        // 0.8 and sample weight 0.25 give 0.2; a weight at or below 0.001, or an index past the
        // array, gives 0.
        val sampleIndex = if (targetPort.startsWith("sample")) {
            targetPort.removePrefix("sample").toIntOrNull() ?: -1
        } else {
            -1
        }

        if (sampleIndex < 0) return baseWeight

        val weights = smoothedWeights ?: return baseWeight
        if (sampleIndex >= weights.size) return 0f

        // 返回该采样的权重
        val w = weights[sampleIndex].coerceIn(0f, 1f)
        return if (w > 0.001f) baseWeight * w else 0f
    }

    /**
     * 检查采样输入端口是否有实际连接来源。
     */
    private fun isSamplePortConnected(sampleIndex: Int): Boolean {
        val portName = "sample$sampleIndex"
        // Scans every connection in the graph definition for one that targets this node's sampleN
        // port. Such samples are fed by their input and get no internal instance.
        return graphInstance
            .definition
            .connections
            .any { conn -> conn.targetNode == id && conn.targetPort == portName }
    }

    /**
     * Runs on initialize and on every update, so graph parameter changes take effect without
     * reinitialising. Invalid speeds fall back to 1 and invalid transition times to 0.
     */
    private fun refreshPlaybackParameters(context: GraphContext) {
        // 保存原始值（可能包含非法值如 NaN/Infinity）
        val rawPlaySpeed = getFloatParameter("playSpeed", Float.NaN, context)
            .takeIf { it.isFinite() }
            ?: getFloatParameter("play_speed", 1.0f, context)
        // 验证播放速率：非有限值或负值 → 重置为默认值 1.0f
        playSpeed = rawPlaySpeed.takeIf { it.isFinite() && it >= 0f } ?: 1.0f

        // The current value is the default, so a missing loop parameter keeps the last setting.
        loopEnabled = getBoolParameter("loop", loopEnabled, context)

        // 验证渐入/渐出时间：非有限值或负值 → 重置为 0.0
        inTransitionTime = getFloatParameter("inTransitionTime", Float.NaN, context)
            .takeIf { it.isFinite() && it >= 0f }
            ?: getFloatParameter("in_transition_time", 0.0f, context).coerceAtLeast(0.0f)

        // Same rule as inTransitionTime: the camelCase value is used when finite and non-negative;
        // otherwise the snake_case value is clamped at 0.
        outTransitionTime = getFloatParameter("outTransitionTime", Float.NaN, context)
            .takeIf { it.isFinite() && it >= 0f }
            ?: getFloatParameter("out_transition_time", 0.0f, context).coerceAtLeast(0.0f)

        refreshSyncMarkerNameRemap(context)

        // Clip 标签（空白字符串 → null）
        val tagValue = getStringParameter("clipTag", "", context)
            .ifBlank { getStringParameter("clip_tag", "", context) }
        clipTag = tagValue.takeIf { it.isNotBlank() }

        // Either name set to true enables yaw stripping for this node's poses.
        stripRootMotionPoseYaw = getBoolParameter("stripRootMotionPoseYaw", false, context) ||
            getBoolParameter("strip_root_motion_pose_yaw", false, context)

        val yawBone = getStringParameter("stripRootMotionPoseYawBone", "", context)
            .ifBlank { getStringParameter("strip_root_motion_pose_yaw_bone", "", context) }
        stripRootMotionPoseYawBone = yawBone.takeIf { it.isNotBlank() }
    }

    /**
     * Keeps every field of the sample's root motion except the source transform, which is cleared.
     */
    private fun filterRootMotion(rootMotion: RootMotionData, context: GraphContext): RootMotionData {
        return rootMotion.copy(sourceTransform = null)
    }

    private fun applyRootMotionPlanarScale(rootMotion: RootMotionData, context: GraphContext): RootMotionData {
        return rootMotion
    }

    /**
     * Writes the longest internal clip length as the initial time remaining. Nothing happens
     * without a tag or instances, and a failing write is only logged at debug level.
     */
    private fun publishInitialClipTimeRemaining() {
        val tag = clipTag ?: return
        val maxLength = internalAnimationInstances.values.maxOfOrNull { it.maxLength } ?: return
        try {
            graphInstance.setParameter("clip.${tag}.timeRemaining", maxLength)
        } catch (e: Exception) {
            logger.debug("BlendSpacePlayerNode ${definition.id}: 预写入 clip.${tag}.timeRemaining 失败", e)
        }
    }

    /**
     * Publishes the heaviest sample's remaining time and play rate under the clip tag. Example:
     * length 1.2 s at time 0.9 s with speed 1 and effective speed 0.5 writes 0.3 and 0.5; a
     * non-finite or negative rate is written as 1.
     */
    private fun publishClipTiming(effectiveSpeed: Float) {
        val tag = clipTag ?: return
        val inst = selectPrimaryWeightedInstance() ?: return
        val timeRemaining = (inst.maxLength - inst.typedTime).coerceAtLeast(0f)
        val combinedPlayRate = inst.speed * effectiveSpeed
        val safePlayRate = if (combinedPlayRate.isFinite() && combinedPlayRate >= 0f) {
            combinedPlayRate
        } else {
            1.0f
        }

        try {
            graphInstance.setParameter("clip.${tag}.timeRemaining", timeRemaining)
            val playRateKey = "clip.${tag}.playRate"
            graphInstance.setParameter(playRateKey, safePlayRate)
        } catch (e: Exception) {
            logger.debug("BlendSpacePlayerNode ${definition.id}: 写入 clip.${tag} timing 失败", e)
        }
    }

    /**
     * Ranks by smoothed weight, or by the instance's current weight where no smoothed weight
     * exists for that index. On a tie, maxByOrNull keeps the first entry it meets.
     */
    private fun selectPrimaryWeightedInstance(): AnimationPlaybackInstance? {
        val smoothed = smoothedWeights
        return internalAnimationInstances.entries.maxByOrNull { (index, inst) ->
            smoothed?.getOrNull(index) ?: inst.currentWeight
        }?.value
    }

    /**
     * Zeroes graph playback weights without touching times or playback state.
     */
    private fun clearInternalInstanceWeights() {
        for (instance in internalAnimationInstances.values) {
            instance.setGraphPlaybackWeight(0.0f)
        }
    }

    /**
     * Clearing completedOneShotPlayback lets idle instances be restarted on the next active
     * update.
     */
    private fun resetBlendSpaceLifecycle() {
        lifecycleWeight = 0.0f
        lifecycleElapsed = 0.0f
        lifecycleExiting = false
        completedOneShotPlayback = false
    }

    /**
     * Setting the flag makes the next active update snap inputs and weights instead of easing from
     * null values.
     */
    private fun resetBlendSpaceSmoothing() {
        smoothedX = null
        smoothedY = null
        smoothedWeights = null
        resetSmoothingOnNextActiveUpdate = true
    }

    /**
     * Uses the animation delta, then the frame delta, then 0. The two checks below together set
     * the exit flag to whether release, one-shot completion or the natural exit window holds this
     * frame, so it clears again once none does.
     */
    private fun updateBlendSpaceLifecycleWeight(context: UpdateContext) {
        val dt = context.animationDeltaTime.takeIf { it.isFinite() && it > 0.0f }
            ?: context.deltaTime.takeIf { it.isFinite() && it > 0.0f }
            ?: 0.0f
        val naturalExitWindow = isInBlendSpaceNaturalExitWindow()
        if (!context.playbackRelease && !completedOneShotPlayback && !naturalExitWindow) {
            lifecycleExiting = false
        }
        if (context.playbackRelease || completedOneShotPlayback || naturalExitWindow) {
            lifecycleExiting = true
        }

        lifecycleElapsed += dt
        val targetWeight = if (lifecycleExiting) 0.0f else 1.0f
        // A rising weight uses inTransitionTime and a falling one uses outTransitionTime.
        val transition = if (targetWeight > lifecycleWeight) inTransitionTime else outTransitionTime
        lifecycleWeight = moveWeightToward(lifecycleWeight, targetWeight, transition, dt)
    }

    /**
     * Linear step of deltaTime/transitionTime per call. Example: with transition 0.25 s and dt
     * 0.05 s, a weight of 0.4 heading for 1 becomes 0.6. A non-positive time or delta jumps
     * straight to the target.
     */
    private fun moveWeightToward(current: Float, target: Float, transitionTime: Float, deltaTime: Float): Float {
        if (transitionTime <= 0.0f || deltaTime <= 0.0f) return target
        val step = (deltaTime / transitionTime).coerceIn(0.0f, 1.0f)
        val result = when {
            current < target -> (current + step).coerceAtMost(target)
            current > target -> (current - step).coerceAtLeast(target)
            else -> current
        }
        return result.coerceIn(0.0f, 1.0f)
    }

    /**
     * Only for non-looping playback that has not finished yet. It marks completion once every
     * active internal sample is in EXIT or within 0.0001 s of its length; with no active samples
     * the flag is left alone.
     */
    private fun updateBlendSpaceCompletion(weights: FloatArray?) {
        if (loopEnabled || completedOneShotPlayback) return
        val activeWeights = weights ?: smoothedWeights ?: return
        val activeIndices = selectActiveInternalSampleIndices(activeWeights, internalAnimationInstances.keys)
        if (activeIndices.isEmpty()) return

        completedOneShotPlayback = activeIndices.all { sampleIndex ->
            val instance = internalAnimationInstances[sampleIndex] ?: return@all false
            instance.state == AnimationPlaybackState.EXIT ||
                instance.typedTime >= (instance.maxLength - 0.0001f).coerceAtLeast(0.0f)
        }
    }

    /**
     * True for one-shot playback with an out transition once the heaviest sample's time reaches
     * length minus the out time. Example: length 2 s and out time 0.5 s open the window at 1.5 s.
     */
    private fun isInBlendSpaceNaturalExitWindow(): Boolean {
        if (loopEnabled || outTransitionTime <= 0.0f) return false
        val inst = selectPrimaryWeightedInstance() ?: return false
        val maxLength = inst.maxLength.takeIf { it.isFinite() && it > 0.0f } ?: return false
        val time = inst.typedTime.takeIf { it.isFinite() } ?: return false
        val exitStart = (maxLength - outTransitionTime).coerceAtLeast(0.0f)
        return time >= exitStart
    }

    /**
     * Lifecycle summary for the output. The stage is inactive when neither active nor finished,
     * exiting while leaving or finished, entering while a fade-in is under way, and playing
     * otherwise. Elapsed is the larger of the summed delta time and the clip time.
     */
    private fun blendSpaceLifecycleData(definition: cn.velvatec.animation_graph.definition.BlendSpaceDefinition): ActiveAnimationData {
        val primary = selectPrimaryWeightedInstance()
        val maxLength = primary?.maxLength?.takeIf { it.isFinite() && it > 0.0f } ?: 0.0f
        val time = primary?.typedTime?.takeIf { it.isFinite() }?.coerceAtLeast(0.0f) ?: 0.0f
        val remainingTime = if (maxLength > 0.0f) (maxLength - time).coerceAtLeast(0.0f) else 0.0f
        val playbackMode = if (loopEnabled) "loop" else "once"
        val active = isActive && lifecycleWeight > 0.001f
        val finished = !loopEnabled && completedOneShotPlayback
        val stage = when {
            !active && !finished -> "inactive"
            lifecycleExiting || finished -> "exiting"
            inTransitionTime > 0.0f && lifecycleWeight < 1.0f -> "entering"
            else -> "playing"
        }
        return ActiveAnimationData(
            active = active,
            started = active || finished,
            finished = finished,
            canExit = loopEnabled || lifecycleExiting || finished,
            name = definition.id,
            source = "blend_space",
            weight = lifecycleWeight.coerceIn(0.0f, 1.0f),
            elapsed = maxOf(lifecycleElapsed, time),
            remaining = remainingTime,
            progress = if (maxLength > 0.0f) (time / maxLength).coerceIn(0.0f, 1.0f) else 0.0f,
            playbackMode = playbackMode,
            phase = stage,
            exitReason = when {
                finished -> "blend_space_finished"
                lifecycleExiting -> "released"
                else -> ""
            },
            inTransitionTime = inTransitionTime,
            outTransitionTime = outTransitionTime
        )
    }

    /**
     * Creates a playback instance for each sample whose animation is non-blank, present in the
     * source model's clip set and not fed through a connected port. Existing entries are kept, so
     * a repeat call only adds missing ones. New instances start at weight 0 with the node's speed,
     * loop mode and remap.
     */
    private fun initializeInternalAnimationInstances(context: GraphContext, definition: cn.velvatec.animation_graph.definition.BlendSpaceDefinition) {
        val currentModelIndex = context.modelController.model?.index
        val modelIndex: ModelIndex = sourceModelIndex
            ?: currentModelIndex ?: run {
            logger.warn("BlendSpacePlayerNode {}: 模型为空，无法加载混合空间 {} 的采样动画", this.definition.id, definition.id)
            return
        }
        // Fills in the origin when resolveSourceModel did not set it, using the same current-model
        // rule.
        if (sourceModelOrigin == null) {
            sourceModelOrigin = if (modelIndex == currentModelIndex) {
                context.modelController.model?.origin
            } else {
                ModelOrigin.getOrEmpty(modelIndex)
            }
        }

        val animSet = AnimationClipSet.getOrEmpty(modelIndex)
        val samples = definition.samples
        for (sample in samples) {
            val animName = sample.animation
            val sampleIndex = sample.sampleIndex
            if (animName.isBlank()) continue
            if (isSamplePortConnected(sampleIndex)) {
                continue
            }

            if (internalAnimationInstances.containsKey(sampleIndex)) {
                continue
            }

            val animation = animSet.getAnimation(animName)
            if (animation == null) {
                logger.error("BlendSpacePlayerNode ${definition.id}: 动画 '$animName' 不存在于模型 $modelIndex")
                continue
            }

            val animIndex = AnimationIndex(modelIndex, animName)
            val animInstance = AnimationPlaybackInstance(context.animatable, animIndex)
            animInstance.speed = playSpeed
            animInstance.loopOverride = if (loopEnabled) AnimationLoop.TRUE else AnimationLoop.ONCE
            animInstance.syncMarkerNameRemap = syncMarkerNameRemap
            animInstance.weight = 0.0f
            animInstance.selfDriving = true
            animInstance.maxLength = animation.animationLength
            // A refresh of the instance replaces its sample state, which drops the last pose and
            // the root-motion baseline.
            animInstance.onRefresh = { _ ->
                internalSampleStates[sampleIndex] = InternalSampleState()
            }

            internalAnimationInstances[sampleIndex] = animInstance
            internalSampleStates.getOrPut(sampleIndex) { InternalSampleState() }
        }
        if (logger.isDebugEnabled) {
            logger.debug(
                "[BlendSpaceSamples] node={} blendSpace={} model={} loaded={} total={}",
                this.definition.id,
                definition.id,
                modelIndex,
                internalAnimationInstances.keys.sorted(),
                samples.count { it.animation.isNotBlank() }
            )
        }
    }

    private fun clearInternalSyncGroupBindings(context: GraphContext) {
        internalAnimationInstances.values.forEach { instance ->
            refreshEffectiveSyncGroupBinding(context, instance, null)
        }
    }

    /**
     * All four names, for both sync and mirror marker remaps, go to parseSyncMarkerNameRemap,
     * which builds the single map used by every instance.
     */
    private fun refreshSyncMarkerNameRemap(context: GraphContext) {
        syncMarkerNameRemap = parseSyncMarkerNameRemap(
            getParameter("syncMarkerRemap", context),
            getParameter("sync_marker_remap", context),
            getParameter("mirrorMarkerRemap", context),
            getParameter("mirror_marker_remap", context),
        )
    }

    /**
     * Binds one output instance to the sync group in place of the samples. It takes the chosen
     * sample's speed, loop, length and time, is ticked at zero speed, copies that sample's sync
     * playback and gets the effective binding. Without a binding or a weighted sample, the
     * instance is dropped and null is returned.
     */
    private fun refreshOutputSyncInstance(
        context: GraphContext,
        animationDeltaTime: Float,
        nodeWeight: Float,
    ): AnimationPlaybackInstance? {
        val effectiveBinding = resolveEffectiveSyncGroupBinding(
            syncGroupName,
            syncMethod,
            syncRole,
            overridePositionAsLeader,
            context,
        )
        if (effectiveBinding == null) {
            clearOutputSyncInstance()
            return null
        }

        val primary = selectOutputSyncSampleInstance() ?: run {
            clearOutputSyncInstance()
            return null
        }
        val output = ensureOutputSyncInstance(context, primary)
        output.speed = primary.instance.speed
        output.loopOverride = primary.instance.loopOverride
        output.syncMarkerNameRemap = syncMarkerNameRemap
        output.maxLength = primary.instance.maxLength
        output.inTransitionTime = 0f
        output.outTransitionTime = 0f
        if (output.state == AnimationPlaybackState.IDLE) {
            output.start()
        }
        output.time = primary.instance.time
        // The node weight is set before the tick and again after copySyncPlaybackFrom, so it is
        // the value left in place.
        output.graphPlaybackWeight = nodeWeight
        val previousSelfDriving = output.selfDriving
        output.selfDriving = true
        output.physTick(0f, animationDeltaTime)
        output.selfDriving = previousSelfDriving
        output.copySyncPlaybackFrom(primary.instance)
        output.graphPlaybackWeight = nodeWeight
        refreshEffectiveSyncGroupBinding(context, output, effectiveBinding)
        return output
    }

    /**
     * Reuses the output instance only while it follows the same sample index and animation.
     * Otherwise the old one is cleared and a new one is built with zero transitions and this
     * node's sync member id.
     */
    private fun ensureOutputSyncInstance(
        context: GraphContext,
        primary: WeightedSampleInstance,
    ): AnimationPlaybackInstance {
        val existing = outputSyncInstance
        if (
            existing != null &&
            outputSyncSourceSampleIndex == primary.sampleIndex &&
            existing.animIndex == primary.instance.animIndex
        ) {
            return existing
        }

        clearOutputSyncInstance()
        return AnimationPlaybackInstance(context.animatable, primary.instance.animIndex).apply {
            speed = primary.instance.speed
            loopOverride = primary.instance.loopOverride
            syncMarkerNameRemap = this@BlendSpacePlayerNode.syncMarkerNameRemap
            weight = 0f
            selfDriving = true
            maxLength = primary.instance.maxLength
            syncMemberIdOverride = outputSyncMemberId()
            inTransitionTime = 0f
            outTransitionTime = 0f
        }.also { output ->
            outputSyncInstance = output
            outputSyncSourceSampleIndex = primary.sampleIndex
        }
    }

    /**
     * Detaches the output instance: zero weight, callbacks and remap cleared, unregistered from
     * external sync groups, and reset to no group, DO_NOT_SYNC, CAN_BE_LEADER and no leader
     * override.
     */
    private fun clearOutputSyncInstance() {
        outputSyncInstance?.let { instance ->
            instance.graphPlaybackWeight = 0f
            instance.onRefresh = null
            instance.onTimeAssigned = null
            instance.syncMemberIdOverride = null
            instance.syncMarkerNameRemap = emptyMap()
            instance.holder.animController.unregisterExternalSyncGroupInstance(instance)
            instance.syncGroupName = null
            instance.syncMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC
            instance.syncRole = AnimationPlaybackInstance.SyncRole.CAN_BE_LEADER
            instance.overridePositionWhenJoiningSyncGroupAsLeader = false
        }
        outputSyncInstance = null
        outputSyncSourceSampleIndex = null
    }

    /**
     * One id per graph definition and node, so the output instance keeps the same member id
     * whichever sample it follows.
     */
    private fun outputSyncMemberId(): String {
        return "blendspace:${graphInstance.definition.id}:${definition.id}"
    }

    /**
     * A teleport clears the alignment result and every sample's root-motion baseline, so the next
     * update reports no motion. Otherwise the active samples' times are aligned and the new times
     * written back.
     */
    private fun alignInternalSamplesAfterTick(isTeleporting: Boolean, preferredLeaderSampleIndex: Int? = null) {
        if (isTeleporting) {
            lastInternalSampleSyncResult = null
            internalSampleStates.values.forEach { state ->
                state.prevAnimTime = 0f
                state.hasInitializedTime = false
                state.lastRootMotion = RootMotionData.ZERO
            }
            return
        }

        val samples = activeInternalSyncSamples()
        if (samples.isEmpty()) {
            lastInternalSampleSyncResult = null
            return
        }

        val result = BlendSpaceSampleTimeSync.alignTimes(
            samples,
            preferredLeaderId = preferredLeaderSampleIndex,
        )
        lastInternalSampleSyncResult = result
        result?.newTimes?.forEach { (sampleId, time) ->
            internalAnimationInstances[sampleId]?.time = time
        }
        traceSprintBlendSync(result, samples)
    }

    /**
     * Logs only with the input trace on and only for sprint-related blend spaces. A line is
     * written only when the combination of mode, leader, output sample, inputs and sample summary
     * changes.
     */
    private fun traceSprintBlendSync(
        result: BlendSpaceSampleTimeSync.AlignResult?,
        samples: List<BlendSpaceSampleTimeSync.Sample>,
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val definition = blendSpaceDefinition ?: return
        val sampleAnimations = sampleByIndex ?: emptyMap()
        val isSprintBlendSpace = definition.id.contains("sprint", ignoreCase = true) ||
            sampleAnimations.values.any { sample -> sample.animation.contains("sprint", ignoreCase = true) }
        if (!isSprintBlendSpace) return

        val outputSample = selectOutputSyncSampleInstance()
        val sampleSummary = samples.joinToString(",") { sample ->
            val animation = sampleAnimations[sample.id]?.animation ?: "sample${sample.id}"
            "${sample.id}:$animation:w=${formatBlendTraceFloat(sample.weight)},l=${formatBlendTraceFloat(sample.length)},t=${formatBlendTraceFloat(sample.currentTime)}"
        }
        val traceKey = listOf(
            result?.syncMode,
            result?.leaderId,
            outputSample?.sampleIndex,
            formatBlendTraceFloat(smoothedX),
            formatBlendTraceFloat(smoothedY),
            sampleSummary,
        ).joinToString("|")
        if (lastSprintBlendSyncTraceKey == traceKey) return
        lastSprintBlendSyncTraceKey = traceKey
        logger.info(
            "[SprintBlendSyncTrace] node={} blendSpace={} syncGroup={} method={} role={} mode={} leader={} output={} x={} y={} active={}",
            this.definition.id,
            definition.id,
            syncGroupName.orEmpty(),
            syncMethod,
            syncRole,
            result?.syncMode ?: "NONE",
            result?.leaderId,
            outputSample?.sampleIndex,
            formatBlendTraceFloat(smoothedX),
            formatBlendTraceFloat(smoothedY),
            sampleSummary,
        )
    }

    /**
     * Logs a sample's tick when its trace key changes. "stuck" marks a weighted sample on a
     * weighted node, with positive speed and delta time, whose time moved less than 0.0001 s.
     */
    private fun traceSprintSamplePlayback(
        sampleIndex: Int,
        instance: AnimationPlaybackInstance,
        beforeState: AnimationPlaybackState,
        beforeTime: Float,
        sampleWeight: Float,
        nodeWeight: Float,
        effectiveSpeed: Float,
        animationDeltaTime: Float,
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val definition = blendSpaceDefinition ?: return
        if (!isSprintRelatedBlendSpace(definition)) return

        val animation = sampleByIndex?.get(sampleIndex)?.animation ?: "sample$sampleIndex"
        val afterTime = instance.typedTime
        val timeDelta = afterTime - beforeTime
        val possiblyStuck = sampleWeight > 1e-3f &&
            nodeWeight > 1e-3f &&
            effectiveSpeed > 0f &&
            animationDeltaTime > 0f &&
            kotlin.math.abs(timeDelta) < 1e-4f
        val traceKey = listOf(
            animation,
            beforeState,
            instance.state,
            formatBlendTraceFloat(sampleWeight),
            formatBlendTraceFloat(nodeWeight),
            formatBlendTraceFloat(beforeTime),
            formatBlendTraceFloat(afterTime),
            formatBlendTraceFloat(timeDelta),
            formatBlendTraceFloat(effectiveSpeed),
            formatBlendTraceFloat(animationDeltaTime),
            formatBlendTraceFloat(instance.maxLength),
            instance.effectiveLoop,
            possiblyStuck,
        ).joinToString("|")
        if (lastSprintSamplePlaybackTraceByKey[sampleIndex] == traceKey) return
        lastSprintSamplePlaybackTraceByKey[sampleIndex] = traceKey

        logger.info(
            "[SprintSamplePlaybackTrace] node={} blendSpace={} sample={} animation={} beforeState={} afterState={} weight={} nodeWeight={} beforeTime={} afterTime={} timeDelta={} length={} loop={} playSpeed={} effectiveSpeed={} deltaTime={} stuck={}",
            this.definition.id,
            definition.id,
            sampleIndex,
            animation,
            beforeState,
            instance.state,
            formatBlendTraceFloat(sampleWeight),
            formatBlendTraceFloat(nodeWeight),
            formatBlendTraceFloat(beforeTime),
            formatBlendTraceFloat(afterTime),
            formatBlendTraceFloat(timeDelta),
            formatBlendTraceFloat(instance.maxLength),
            instance.effectiveLoop,
            formatBlendTraceFloat(playSpeed),
            formatBlendTraceFloat(effectiveSpeed),
            formatBlendTraceFloat(animationDeltaTime),
            possiblyStuck,
        )
    }

    /**
     * Evaluate-side trace with phase idle_fallback or sampled and the pose's bone count,
     * deduplicated under its own key.
     */
    private fun traceSprintSampleEvaluate(
        sampleIndex: Int,
        instance: AnimationPlaybackInstance,
        phase: String,
        poseBones: Int,
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val definition = blendSpaceDefinition ?: return
        if (!isSprintRelatedBlendSpace(definition)) return

        val animation = sampleByIndex?.get(sampleIndex)?.animation ?: "sample$sampleIndex"
        val traceKey = listOf(
            phase,
            animation,
            instance.state,
            formatBlendTraceFloat(instance.currentWeight),
            formatBlendTraceFloat(instance.typedTime),
            formatBlendTraceFloat(instance.maxLength),
            poseBones,
        ).joinToString("|")
        // Negative keys keep evaluate traces apart from the playback traces of the same sample
        val key = -sampleIndex - 1
        if (lastSprintSamplePlaybackTraceByKey[key] == traceKey) return
        lastSprintSamplePlaybackTraceByKey[key] = traceKey

        logger.info(
            "[SprintSampleEvaluateTrace] node={} blendSpace={} sample={} animation={} phase={} state={} weight={} time={} length={} poseBones={}",
            this.definition.id,
            definition.id,
            sampleIndex,
            animation,
            phase,
            instance.state,
            formatBlendTraceFloat(instance.currentWeight),
            formatBlendTraceFloat(instance.typedTime),
            formatBlendTraceFloat(instance.maxLength),
            poseBones,
        )
    }

    /**
     * True when the blend-space id or any sample's animation name contains "sprint", ignoring
     * case.
     */
    private fun isSprintRelatedBlendSpace(definition: BlendSpaceDefinition): Boolean {
        val sampleNames = sampleByIndex.orEmpty()
        return definition.id.contains("sprint", ignoreCase = true) ||
            sampleNames.values.any { it.animation.contains("sprint", ignoreCase = true) }
    }

    /**
     * Builds the time-sync input from the active internal samples: weight, loop, length, current
     * time and effective sync markers.
     */
    private fun activeInternalSyncSamples(): List<BlendSpaceSampleTimeSync.Sample> {
        val weights = smoothedWeights ?: return emptyList()
        if (weights.isEmpty()) return emptyList()
        return selectActiveInternalSampleIndices(weights, internalAnimationInstances.keys)
            .mapNotNull { sampleIndex ->
                val instance = internalAnimationInstances[sampleIndex] ?: return@mapNotNull null
                BlendSpaceSampleTimeSync.Sample(
                    id = sampleIndex,
                    weight = weights.getOrElse(sampleIndex) { 0f },
                    loop = instance.effectiveLoop,
                    length = instance.maxLength,
                    currentTime = instance.typedTime,
                    markers = instance.effectiveSyncMarkers(),
                    uniqueMarkerNames = instance.effectiveUniqueMarkerNames()
                )
            }
    }

    /**
     * Returns the highest weight above 0.001, with the lower index winning ties. Where no smoothed
     * weight exists the instance's current weight is used, and non-finite values count as 0.
     */
    private fun selectPrimaryWeightedSampleInstance(): WeightedSampleInstance? {
        val weights = smoothedWeights
        return internalAnimationInstances.mapNotNull { (sampleIndex, instance) ->
            val sampleWeight = (weights?.getOrNull(sampleIndex) ?: instance.currentWeight)
                .takeIf(Float::isFinite)
                ?: 0f
            if (sampleWeight <= 0.001f) null else WeightedSampleInstance(sampleIndex, instance, sampleWeight)
        }.sortedWith(
            compareByDescending<WeightedSampleInstance> { it.weight }.thenBy { it.sampleIndex }
        ).firstOrNull()
    }

    /**
     * Prefers the leader of the last MARKER alignment when it had valid markers and still has
     * positive weight, so the output follows the sample the others were aligned to; otherwise it
     * takes the heaviest sample.
     */
    private fun selectOutputSyncSampleInstance(): WeightedSampleInstance? {
        val markerLeaderId = lastInternalSampleSyncResult
            ?.takeIf { it.syncMode == BlendSpaceSampleTimeSync.SyncMode.MARKER && it.validMarkers.isNotEmpty() }
            ?.leaderId
        if (markerLeaderId != null) {
            val instance = internalAnimationInstances[markerLeaderId]
            val sampleWeight = (smoothedWeights?.getOrNull(markerLeaderId)
                ?: instance?.currentWeight ?: 0f)
                .takeIf(Float::isFinite) ?: 0f
            if (instance != null && sampleWeight > 0.001f) {
                return WeightedSampleInstance(markerLeaderId, instance, sampleWeight)
            }
        }
        return selectPrimaryWeightedSampleInstance()
    }

    /**
     * Null and non-finite values both print "null". Other values use four decimals with
     * Locale.ROOT, so the decimal separator is always a dot.
     */
    private fun formatBlendTraceFloat(value: Float?): String {
        return when {
            value == null -> "null"
            !value.isFinite() -> "null"
            else -> String.format(Locale.ROOT, "%.4f", value)
        }
    }

    /**
     * Samples the instance's pose and uses the root motion stored by onUpdate when the pose
     * contains the root bone. It strips root motion from the pose and remembers the result. Idle
     * instances and exceptions return the last remembered pose, or an empty one, with zero root
     * motion.
     */
    private fun evaluateInternalSample(
        sampleIndex: Int,
        instance: AnimationPlaybackInstance,
        context: GraphContext
    ): NodeOutput {
        val state = internalSampleStates.getOrPut(sampleIndex) {
            InternalSampleState()
        }

        if (instance.state == AnimationPlaybackState.IDLE) {
            val pose = state.lastPose ?: PoseData.empty()
            traceSprintSampleEvaluate(sampleIndex, instance, "idle_fallback", pose.boneTransforms.size)
            return NodeOutput.fromPose(pose, RootMotionData.ZERO)
        }

        return try {
            val pose = beginEvaluateStageTiming()
                .let { startNs ->
                    try {
                        samplePoseFromAnimationInstance(instance, context)
                    } finally {
                        endEvaluateStageTiming("samplePose", startNs)
                    }
                }
            val rootMotionModelOrigin = sourceModelOrigin ?: context.modelController.model?.origin
            val rootBoneName = context.animController.resolveRootMotionBoneName(
                rootMotionModelOrigin,
                instance
            )
            val rootMotion = beginEvaluateStageTiming().let { startNs ->
                try {
                    // No delta is computed during evaluation; it reuses the one
                    // updateInternalSampleRootMotion stored for this sample.
                    if (pose.boneTransforms.containsKey(rootBoneName)) {
                        state.lastRootMotion
                    } else {
                        RootMotionData.ZERO
                    }
                } finally {
                    endEvaluateStageTiming("rootMotion", startNs)
                }
            }
            val poseForGraph = beginEvaluateStageTiming().let { startNs ->
                try {
                    stripRootMotionPoseIfNeeded(pose, context, rootBoneName)
                } finally {
                    endEvaluateStageTiming("stripRootMotion", startNs)
                }
            }
            val rootMotionForGraph = beginEvaluateStageTiming().let { startNs ->
                try {
                    applyRootMotionPlanarScale(filterRootMotion(rootMotion, context), context)
                } finally {
                    endEvaluateStageTiming("filterRootMotion", startNs)
                }
            }
            state.lastPose = poseForGraph
            traceSprintSampleEvaluate(sampleIndex, instance, "sampled", poseForGraph.boneTransforms.size)
            NodeOutput.fromPose(poseForGraph, rootMotionForGraph)
        } catch (e: Exception) {
            logger.error("BlendSpacePlayerNode ${definition.id} 内部采样失败: sampleIndex=$sampleIndex", e)
            val pose = state.lastPose ?: PoseData.empty()
            NodeOutput.fromPose(pose, RootMotionData.ZERO)
        }
    }

    /**
     * Reads each bone's position, rotation and scale at the instance's typed time into a new map.
     * Metadata records the weight, the time and the animation name of the sample whose instance is
     * this one.
     */
    private fun samplePoseFromAnimationInstance(
        instance: AnimationPlaybackInstance,
        context: GraphContext
    ): PoseData {
        val animation = instance.origin
        val time = instance.typedTime
        val weight = instance.currentWeight
        val boneTransforms = HashMap<String, AnimationPlaybackKeyData>(animation.bones.size)

        animation.bones.forEach { (boneName, boneAnim) ->
            val pos = boneAnim.getAnimPosAt(time, instance)
            val rot = boneAnim.getAnimRotAt(time, instance)
            val scale = boneAnim.getAnimScaleAt(time, instance)
            boneTransforms[boneName] = AnimationPlaybackKeyData(
                Vec3(pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble()),
                Vec3(rot.x.toDouble(), rot.y.toDouble(), rot.z.toDouble()),
                Vec3(scale.x.toDouble(), scale.y.toDouble(), scale.z.toDouble())
            )
        }

        // Matched by instance identity; this is an empty string when no sample maps to this
        // instance.
        val sourceAnimation = sampleByIndex.orEmpty().values
            .firstOrNull { sample ->
                sample.animation.isNotBlank() && internalAnimationInstances[sample.sampleIndex] === instance
            }
            ?.animation

        return PoseData(
            boneTransforms = boneTransforms,
            metadata = mapOf(
                "weight" to weight,
                "time" to time,
                "animationName" to sourceAnimation.orEmpty()
            )
        )
    }

    /**
     * When global root-motion stripping is on, axes are removed using the controller's axis mask;
     * otherwise only yaw is removed, and only if this node asks for it. Without a given bone, the
     * root bone is resolved from the live model.
     */
    private fun stripRootMotionPoseIfNeeded(
        pose: PoseData,
        context: GraphContext,
        rootBoneName: String? = null
    ): PoseData {
        val resolvedRootBoneName = rootBoneName ?: context.animController.resolveRootMotionBoneName(
            context.modelController.model?.origin,
            null
        )
        val stripRootMotionPose = RootMotionPoseStripper.shouldStrip(context, false)
        val axisMask = if (stripRootMotionPose) {
            context.animController.rootMotionConfig.axisMask
        } else {
            RootMotionAxisMask(
                x = false,
                y = false,
                z = false,
                yaw = stripRootMotionPoseYaw
            )
        }
        // && binds tighter than ||, so yaw is stripped when this node asks for it or when global
        // stripping's mask includes yaw.
        return RootMotionPoseStripper.stripPoseForGraph(
            pose = pose,
            context = context,
            rootBoneName = resolvedRootBoneName,
            axisMask = axisMask,
            stripEnabled = stripRootMotionPose || stripRootMotionPoseYaw,
            stripYaw = stripRootMotionPoseYaw || stripRootMotionPose && axisMask.yaw,
            yawRootBoneName = stripRootMotionPoseYawBone
        )
    }

    /**
     * Returns default key data when sampling yields null, so callers always receive a value.
     */
    private fun sampleRootBoneAt(
        instance: AnimationPlaybackInstance,
        rootBoneName: String,
        time: Float,
        modelOrigin: ModelOrigin?
    ): AnimationPlaybackKeyData {
        return RootMotionSampling.sampleRootMotionTransform(instance, rootBoneName, time, modelOrigin) ?: AnimationPlaybackKeyData()
    }

    /** 内部状态：样本动画的追踪数据 */
    private data class InternalSampleState(
        var lastPose: PoseData? = null,
        var prevAnimTime: Float = 0f,
        var hasInitializedTime: Boolean = false,
        var lastRootMotion: RootMotionData = RootMotionData.ZERO
    )

  /**
   * Stores this frame's root-motion delta for one sample. It is zero when idle, when the clip
   * lacks the root bone, or on the first tick; a loop-seam delta when time went backwards; and the
   * plain difference between previous and current time otherwise.
   */
  private fun updateInternalSampleRootMotion(
    sampleIndex: Int,
    instance: AnimationPlaybackInstance,
    context: GraphContext
  ) {
    val sampleState = internalSampleStates.getOrPut(sampleIndex) { InternalSampleState() }
    
    if (instance.state == AnimationPlaybackState.IDLE) {
      sampleState.lastRootMotion = RootMotionData.ZERO
      return
    }

    val animController = context.animController
    val rootBoneName = animController.resolveRootMotionBoneName(
      sourceModelOrigin ?: context.modelController.model?.origin, instance
    )

    /**
     * Without a root bone track, the time baseline still advances, so a later delta is not
     * measured from a stale time.
     */
    if (instance.origin.getBoneAnimation(rootBoneName) == null) {
      sampleState.lastRootMotion = RootMotionData.ZERO
      sampleState.prevAnimTime = instance.typedTime
      sampleState.hasInitializedTime = true
      return
    }

    val currentTime = instance.typedTime

    // On the first tick no motion is reported; the current time becomes the baseline, so a
    // sample that starts mid-clip begins fresh from there.
    val rootMotionData = if (!sampleState.hasInitializedTime) {
      sampleState.hasInitializedTime = true
      RootMotionData.ZERO
    } else {
      // Time moving back by more than 0.0001 s is treated as a wrap past the clip end.
      if (isLoopSeam(sampleState.prevAnimTime, currentTime)) {
        computeLoopRootMotionDelta(
          instance, rootBoneName, sampleState.prevAnimTime, currentTime,
          context.modelController.model?.origin
        )
      } else {
        computeRootMotionDelta(
          instance, rootBoneName, sampleState.prevAnimTime, currentTime,
          context.modelController.model?.origin
        )
      }
    }

    sampleState.prevAnimTime = currentTime
    sampleState.lastRootMotion = rootMotionData
  }

  /**
   * Position delta is end minus start, and the rotation delta comes from the two Euler rotations;
   * both weight fields are set to 1.
   */
  private fun computeRootMotionDelta(
    instance: AnimationPlaybackInstance,
    rootBoneName: String,
    startTime: Float,
    endTime: Float,
    modelOrigin: ModelOrigin?
  ): RootMotionData {
    val startRootPose = sampleRootBoneAt(instance, rootBoneName, startTime, modelOrigin)
    val endRootPose = sampleRootBoneAt(instance, rootBoneName, endTime, modelOrigin)

    if (startRootPose == null || endRootPose == null) {
      return RootMotionData.ZERO
    }

    val deltaPos = endRootPose.position.subtract(startRootPose.position)
    val deltaRot = computeDeltaRotation(startRootPose.rotation, endRootPose.rotation)

    return RootMotionData(deltaPos, deltaRot, 1.0f, 1.0f)
  }

  /**
   * Splits a wrapped interval into prev→end plus start→current. Example: with length 1 s, prev 0.9
   * and current 0.1, position is (pos(1.0) − pos(0.9)) + (pos(0.1) − pos(0)). Rotation is the
   * start→end rotation multiplied by the prev→current rotation.
   */
  private fun computeLoopRootMotionDelta(
    instance: AnimationPlaybackInstance,
    rootBoneName: String,
    prevTime: Float,
    currentTime: Float,
    modelOrigin: ModelOrigin?
  ): RootMotionData {
    val startRootPose = sampleRootBoneAt(instance, rootBoneName, 0f, modelOrigin)
    val endRootPose = sampleRootBoneAt(instance, rootBoneName, instance.maxLength, modelOrigin)
    val prevRootPose = sampleRootBoneAt(instance, rootBoneName, prevTime, modelOrigin)
    val currentRootPose = sampleRootBoneAt(instance, rootBoneName, currentTime, modelOrigin)

    if (startRootPose == null || endRootPose == null || 
        prevRootPose == null || currentRootPose == null) {
      return RootMotionData.ZERO
    }

    val deltaPos = endRootPose.position.subtract(prevRootPose.position)
      .add(currentRootPose.position.subtract(startRootPose.position))

    val loopDeltaRot = computeDeltaRotation(startRootPose.rotation, endRootPose.rotation)
    val deltaPrevToCurrent = computeDeltaRotation(prevRootPose.rotation, currentRootPose.rotation)

    val deltaRot = Quaternionf(loopDeltaRot).mul(deltaPrevToCurrent)

    return RootMotionData(deltaPos, deltaRot, 1.0f, 1.0f)
  }

  /**
   * Only a backwards move of more than 0.0001 s counts, so tiny backwards jitter is handled as
   * forward motion.
   */
  private fun isLoopSeam(prevTime: Float, currentTime: Float): Boolean {
    val dt = currentTime - prevTime
    if (dt < -1e-4f) {
      return true
    }
    return false
  }

  /**
   * Builds quaternions from Euler angles with rotateZYX, passing z, y, x, and returns current ×
   * inverse(previous). Applied after the previous rotation, the result gives the current one.
   */
  private fun computeDeltaRotation(prevRot: Vec3, currentRot: Vec3): Quaternionf {
    val prevQuat = Quaternionf().rotateZYX(prevRot.z.toFloat(), prevRot.y.toFloat(), prevRot.x.toFloat())
    val currentQuat = Quaternionf().rotateZYX(currentRot.z.toFloat(), currentRot.y.toFloat(), currentRot.x.toFloat())
    return Quaternionf(prevQuat).invert().premul(currentQuat)
  }

  /**
   * Bowyer–Watson: starts from a super-triangle around all points and inserts points sorted by x,
   * then y. Each insert removes triangles whose circumcircle holds the point and refills the hole
   * from its boundary edges. Triangles using the super-triangle's negative indices are dropped at
   * the end. Vertices store list positions, not sampleIndex, and fewer than three samples give no
   * triangles.
   */
  private fun buildDelaunayTriangulation(samples: List<BlendSpaceSample>): List<Triangle> {
    data class Edge(
      val x0: Float, val y0: Float, val idx0: Int,
      val x1: Float, val y1: Float, val idx1: Int
    ) {
      fun matches(other: Edge): Boolean {
        return (idx0 == other.idx0 && idx1 == other.idx1) ||
               (idx0 == other.idx1 && idx1 == other.idx0)
      }
    }

    if (samples.size < 3) return emptyList()

    // The original list position breaks ties between samples at equal coordinates, so the
    // insertion order is deterministic.
    val indexedSamples = samples.mapIndexed { i, sample -> Pair(i, sample) }
      .sortedWith(
        compareBy(
          { it.second.x },
          { it.second.y },
          { it.first }
        )
      )

    val sortedSamples = indexedSamples.map { it.second }
    val indexMapping = indexedSamples.map { it.first }

    val minX = sortedSamples.minOf { it.x }
    val maxX = sortedSamples.maxOf { it.x }
    val minY = sortedSamples.minOf { it.y }
    val maxY = sortedSamples.maxOf { it.y }

    val dx = maxX - minX
    val dy = maxY - minY
    // The super-triangle reaches ten times the larger span (at least 1) from the centre, so every
    // sample lies well inside. Example: samples spanning 0..2 by 0..1 give deltaMax 20 around (1,
    // 0.5).
    val deltaMax = maxOf(dx, dy, 1f) * 10f
    val midX = (minX + maxX) / 2f
    val midY = (minY + maxY) / 2f

    val superTriangle = Triangle(
      midX - deltaMax, midY - deltaMax, -1,
      midX, midY + deltaMax, -2,
      midX + deltaMax, midY - deltaMax, -3
    ).ensureCCW()

    val triangulation = mutableListOf(superTriangle)

    for ((sortedIndex, sample) in sortedSamples.withIndex()) {
      val originalIndex = indexMapping[sortedIndex]
      
      val badTriangles = triangulation.filter { triangle ->
        triangle.isPointInCircumcircle(sample.x, sample.y)
      }

      val edges = badTriangles.flatMap { triangle ->
        listOf(
          Edge(triangle.x0, triangle.y0, triangle.listIndex0, triangle.x1, triangle.y1, triangle.listIndex1),
          Edge(triangle.x1, triangle.y1, triangle.listIndex1, triangle.x2, triangle.y2, triangle.listIndex2),
          Edge(triangle.x2, triangle.y2, triangle.listIndex2, triangle.x0, triangle.y0, triangle.listIndex0)
        )
      }

      // 只属于一个坏三角形的边构成空洞的边界
      val uniqueEdges = edges.filter { edge ->
        edges.count { it.matches(edge) } == 1
      }

      triangulation.removeAll(badTriangles)

      for (edge in uniqueEdges) {
        val newTriangle = Triangle(
          edge.x0, edge.y0, edge.idx0,
          edge.x1, edge.y1, edge.idx1,
          sample.x, sample.y, originalIndex
        ).ensureCCW()
        val area = newTriangle.signedArea()
        // Triangles with an absolute area of 1e-4 or less, such as those from collinear points,
        // are not added.
        if (abs(area) > 1e-4f) {
          triangulation.add(newTriangle)
        }
      }
    }

    return triangulation.filter { triangle ->
      triangle.listIndex0 >= 0 && triangle.listIndex1 >= 0 && triangle.listIndex2 >= 0
    }
  }

  private fun triangleArea(x0: Float, y0: Float, x1: Float, y1: Float, x2: Float, y2: Float): Float {
    return 0.5f * ((x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0))
  }

  /**
   * Debug view of the current inputs, weights, up to three active samples, the sample count and
   * the triangle count.
   */
  override fun getDebugCustomData(): Map<String, Any?> {
    return mapOf(
      "blendSpaceId" to blendSpaceDefinition?.id,
      "type" to blendSpaceDefinition?.type?.name,
      "x" to smoothedX,
      "y" to smoothedY,
      "weights" to smoothedWeights?.toList(),
      "activeSamples" to activeSampleDebugSummary(),
      "sampleCount" to blendSpaceDefinition?.sampleCount,
      "triangleCount" to triangles?.size,
      "targetWeightInterpolationSpeedPerSec" to blendSpaceDefinition?.effectiveTargetWeightInterpolationSpeedPerSec
    )
  }

    /**
     * Up to three animation:weight labels for weights above 0.001, in the map's iteration order
     * rather than sorted by weight.
     */
    private fun activeSampleDebugSummary(): List<String> {
        val weights = smoothedWeights ?: return emptyList()
        val samples = sampleByIndex ?: return emptyList()
        return samples.values.mapNotNull { sample ->
            val weight = weights.getOrNull(sample.sampleIndex) ?: return@mapNotNull null
            if (weight <= 0.001f) return@mapNotNull null
            "${sample.animation.ifBlank { "sample" + sample.sampleIndex }}:${"%.3f".format(Locale.ROOT, weight)}"
        }.take(3)
    }

    /**
     * Only the smoothing state is saved; lifecycle, instance times and sync state are not.
     */
    override fun saveDebugState(): Any = mapOf(
        "smoothedX" to smoothedX,
        "smoothedY" to smoothedY,
        "smoothedWeights" to smoothedWeights?.toList()
    )

    /**
     * A missing or non-numeric x or y becomes null. Weights are replaced only when a list is
     * present, with non-numeric entries read as 0.
     */
    override fun restoreDebugState(state: Any?) {
        val map = state as? Map<*, *> ?: return
        smoothedX = (map["smoothedX"] as? Number)?.toFloat()
        smoothedY = (map["smoothedY"] as? Number)?.toFloat()
        val list = map["smoothedWeights"] as? List<*>
        if (list != null) {
            smoothedWeights = FloatArray(list.size) { (list[it] as? Number)?.toFloat() ?: 0f }
        }
    }

    /**
     * Only on the physical client. Any Throwable from the debug bridge is swallowed and treated as
     * no preview.
     */
    private fun getClientBlendSpacePreview(blendSpaceId: String): ClientBlendSpacePreview? {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            try {
                return DebugBridge.getBlendSpacePreview(blendSpaceId)
                    ?.let { ClientBlendSpacePreview(it.entityId, it.x, it.y) }
            } catch (_: Throwable) {}
        }
        return null
    }

    private data class ClientBlendSpacePreview(
        val entityId: Int,
        val x: Float,
        val y: Float
    )

    /**
     * A sample's index and instance, together with the weight used to rank it.
     */
    internal data class WeightedSampleInstance(
        val sampleIndex: Int,
        val instance: AnimationPlaybackInstance,
        val weight: Float
    )

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(BlendSpacePlayerNode::class.java)

        const val IMPL_ID = "blend_space_player"
    }
}

private data class BlendSpaceSyncGroupBinding(

    val owner: AnimationPlaybackInstance,
    val requesterToken: String? = null
)

/** Weights at or below this count as inactive samples. */
private const val ACTIVE_SAMPLE_WEIGHT_EPSILON = 0.001f

/**
 * Strictly above 0.001; an index outside the array counts as weight 0.
 */
internal fun isWeightPositive(weights: FloatArray, index: Int): Boolean =
    (weights.getOrNull(index) ?: 0f) > ACTIVE_SAMPLE_WEIGHT_EPSILON

/** "animation:weight" for the sample at [index], "sampleN" standing in for a blank or unknown animation. */
internal fun describeSampleLabel(definition: BlendSpaceDefinition, weights: FloatArray, index: Int): String {
    // Looks the sample up by sampleIndex, not by list position, and formats the weight with three
    // decimals under Locale.ROOT.
    val animation = definition.samples.firstOrNull { it.sampleIndex == index }?.animation?.takeIf { it.isNotBlank() }
        ?: "sample$index"
    return "$animation:${"%.3f".format(Locale.ROOT, weights.getOrElse(index) { 0f })}"
}

/** The samples with an instance whose weight counts as active, in index order. */
internal fun selectActiveInternalSampleIndices(weights: FloatArray, instanceIndices: Collection<Int>): List<Int> =
    instanceIndices.filter { isWeightPositive(weights, it) }.sorted()

/**
 * The samples whose notifies fire: the heaviest active one (lowest index on a tie) or every one
 * whose weight reaches [notifyTriggerWeightThreshold], as [mode] says. None without weights.
 */
internal fun selectBlendSpaceNotifySampleIndices(
    weights: FloatArray?,
    instanceIndices: Collection<Int>,
    mode: BlendSpaceNotifyTriggerMode,
    notifyTriggerWeightThreshold: Float
): List<Int> {
    if (weights == null) return emptyList()
    return when (mode) {
        // compareBy weight followed by thenByDescending index makes the lower index count as the
        // maximum when weights tie.
        BlendSpaceNotifyTriggerMode.HIGHEST_WEIGHTED_ANIMATION ->
            selectActiveInternalSampleIndices(weights, instanceIndices)
                .maxWithOrNull(compareBy<Int> { weights[it] }.thenByDescending { it })
                ?.let(::listOf)
                .orEmpty()
        // Two conditions must both hold: the weight reaches the trigger threshold and is also
        // above 0.001, so a threshold of 0 still skips weightless samples.
        BlendSpaceNotifyTriggerMode.ALL_ABOVE_THRESHOLD ->
            instanceIndices.filter { (weights.getOrNull(it) ?: 0f) >= notifyTriggerWeightThreshold && isWeightPositive(weights, it) }
                .sorted()
    }
}

/**
 * Moves each of [current]'s weights towards [target] by at most [speedPerSecond] × [deltaTime],
 * then scales them to sum to one. Without usable current weights, or with no speed, the target
 * is taken as it is (copied).
 */
internal fun smoothBlendSpaceWeightsBySpeed(
    current: FloatArray?,
    target: FloatArray,
    deltaTime: Float,
    speedPerSecond: Float,
): FloatArray {
    if (current == null || current.size != target.size || !(speedPerSecond > 0f) || !(deltaTime > 0f)) {
        return target.copyOf()
    }
    // Example: a speed of 2 per second at dt 0.05 allows a change of 0.1 per weight, so current 0
    // and 1 heading for 1 and 0 become 0.1 and 0.9.
    val maxStep = speedPerSecond * deltaTime
    val result = FloatArray(target.size) { i ->
        current[i] + (target[i] - current[i]).coerceIn(-maxStep, maxStep)
    }
    val sum = result.sum()
    // When the sum is near zero the result is returned unnormalised rather than divided by it.
    if (sum > 1.0e-6f) {
        for (i in result.indices) result[i] /= sum
    }
    return result
}
