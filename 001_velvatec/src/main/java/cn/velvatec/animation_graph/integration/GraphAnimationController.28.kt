package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation.root_motion.policy.RootMotionYawBasis
import cn.velvatec.animation.root_motion.source.PredictIkPathTakeoverSource
import cn.velvatec.animation.rotation.RotationTurnSystem
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.util.RootMotionPoseStripper
import cn.velvatec.gas.hitbox.HitboxWindowRuntime
import cn.velvatec.model.ModelInstance
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 图驱动动画控制器
 *
 * 桥接 LivingEntity、AnimationGraph 与 PlaybackController。每个 tick 依次执行：
 * 1. 管理子动画播放：根据图执行动作开始播放动画，根据图执行动作停止动画
 * 2. 物理 tick：执行并行图节点树，产生 NodeOutput
 * 3. 输出应用：将 NodeOutput 分发到对应子动画的状态机或独立 Pose 通道
 * 4. 根运动：通过 RootMotionHandler 应用/补偿位移
 * 5. 渲染帧插值（由 AnimationPlaybackController 驱动）
 */
open class GraphAnimationController(
    model: ModelInstance,
    animatable: AnimationAnimatable<*>,
) {

    /** 底层播放控制器，负责子动画管理与 Pose 采样 */
    private val animController = AnimationPlaybackController(model, animatable)

    private val logger: Logger = LoggerFactory.getLogger(GraphAnimationController::class.java)

    /** 初始为图模式 */
    private var mode: AnimationMode = AnimationMode.GRAPH

    /** 当前并行图模式的图实例 */
    private var graphInstance: ParallelGraphInstance? = null

    /** 纯动画模式下的默认动画路径。例如 "path/to/animation" */
    private val pureAnimationPath: String? = null

    /** 纯动画模式下的播放配置。例如 AnimationPlaybackConfig.DEFAULT */
    private val pureAnimationConfig: AnimationPlaybackConfig = AnimationPlaybackConfig.DEFAULT

    /**
     * 图参数表。由外部系统（AI/战斗/任务）通过 setGraphParam 写入，
     * 在 populateGraphParameters 中与内置参数合并。外部参数优先级更高，会覆盖同名的内置参数。
     */
    private var graphParameters: MutableMap<String, Any> = LinkedHashMap()

    /**
     * Client-only fast state for predict-IK takeover. This mirrors the graph parameters set each
     * frame so owner-entity selection can avoid scanning through GasEffectInstance loops.
     */
    private var predictIkTakeoverDeferredFlag: Boolean = false

    private var predictIkTakeoverTravelSecondsOverride: Float? = null

    private var predictIkTakeoverDurationSecondsOverride: Float? = null

    /** 当前接管根运动的 predict-IK 路径源；结束或被标记移除后清空。 */
    private var predictIkTakeoverSource: PredictIkPathTakeoverSource? = null

    /** 真实动画时间追踪器（用于补偿减速瞬移） */
    private val stateTimeTracker = StateTimeTracker()

    private val rotationState = RotationState(model.name)

    /**
     * 转身控制系统。
     *
     * 负责检测视角与身体角度偏移并执行插值补偿，是转身效果的核心执行者。
     * 实例随控制器在实体/模型生命周期内持有，内部 [rotationState] 维护当前误差与过冲状态。
     */
    private val turnSystem = RotationTurnSystem(rotationState)

    /** 目标卡住时记录上一 tick 玩家到目标的水平距离，用于检测“无法靠近丢失锁定”。 */
    private var previousTargetHorizontalDistance: Double? = null

    /** 目标无法靠近已持续的累计秒数。 */
    private var targetUnreachableElapsedSeconds: Float = 0.0f

    /** 当前图实例已经成功执行的逻辑 tick 数。 */
    private var graphLogicTickCount: Int = 0

    /** 图切换 warmup 覆盖阶段。 */
    private enum class GraphSwitchWarmupStage {
        FROZEN,
        READY,
        BLENDING,
        RESTORED_SKELETON,
    }

    /**
     * prepared is true exactly when a post-update context was produced. changed is reported
     * independently of that.
     */
    private data class PreprepareExecution(
        val postUpdateContext: GraphContext?,
        val changed: Boolean,
    ) {
        val prepared: Boolean get() = postUpdateContext != null
    }

    /**
     * Captures everything evaluation needs so the commit can check that the graph and model are
     * still the same ones.
     */
    class FiveStageEvaluateTicket internal constructor(
        val graph: ParallelGraphInstance,
        val model: ModelInstance,
        val postUpdateContext: GraphContext,
        val livingEntity: LivingEntity?,
        val externalRotationOwner: Boolean,
        val turnSystemYawWritesAllowed: Boolean,
        val deltaTime: Float,
        val animationDeltaTime: Float,
    )

    class FiveStageEvaluatedTicket internal constructor(
        val prepared: FiveStageEvaluateTicket,
        val finalPose: PoseData,
        val graphRootMotion: RootMotionData?,
        val output: NodeOutput,
        val deferredRootMotion: ParallelGraphInstance.DeferredRootMotionEvaluation?,
    )

    /**
     * 图切换 warmup 状态。
     *
     * 图实例首次可用不代表运行时准备完成：动态变量、定约束效果、IK 解算等仍可能
     * 产生中间姿态。这里先记录 Graph 与 Skeleton 的独立贡献，再做零速插值。
     */
    private data class GraphSwitchWarmupState(
        var stage: GraphSwitchWarmupStage = GraphSwitchWarmupStage.FROZEN,
        var elapsedNanos: Long = 0L,
        var incomingGraphPose: PoseData? = null,
        var incomingFinalPose: PoseData? = null,
        var latestCurves: Map<String, Float> = emptyMap(),
        var latestCloths: Map<String, Map<String, Map<String, Float>>> = emptyMap(),
        var rigPassEnabled: Boolean = false,
        var skeletonLatched: Boolean = false,
        var blendElapsedNanos: Long = 0L,
        var blendFromPose: PoseData? = null,
        var pendingOutputPose: PoseData? = null,
        var pendingIncomingPose: PoseData? = null,
        var lastSkeletonFrameWasLive: Boolean = false,
        var latchedSkeletonPose: PoseData? = null,
        var latchSnapshotCaptured: Boolean = false,
        var restoredSkeletonPose: PoseData? = null,
        var restoredFramesRemaining: Int = 0,
    )

    /** 图实例重建后的 warmup；graphId/P3 显式禁用，或 gas.disable_graph_switch_warmup 为 true 时跳过。 */
    private var graphSwitchWarmupState: GraphSwitchWarmupState? = null

    internal val effectivePredictIkPathEnabled: Boolean
        get() = DbeRequirementFlags.SCOPE_PREDICT_IK.value

    // ========== 动画播放管理 ==========
    /**
     * 播放子动画
     *
     * 请求底层 PlaybackController 在指定状态下播放指定动画。
     * 此方法 <Developer Note>不应直接调用</Developer Note>，
     * 正常应由 AnimEdge.start_animation 或 Playback_Animation 节点触发。
     *
     * @param key 动画键（对应 EncodedAnimationPlaybackData 中的 key）
     * @param stateKey 播放槽位键，决定网络同步时使用的 playbackKey 命名空间。
     *                 默认为 "" 表示根级播放，非空值（如 "righthand_action"）表示栏位播放，
     *                 中括号命名空间不会与根级混淆。
     * @param config 播放配置（混合时间、淡出、速度等）
     */
    fun startAnimation(
        key: String,
        stateKey: String = "",
        config: AnimationPlaybackConfig = AnimationPlaybackConfig.DEFAULT,
    ) {
        animController.requestAnimation(key, stateKey, config)
    }

    /**
     * 将分区继续播放权交给底层播放控制器评估。
     *
     * parallel graph 的默认轮询不再拥有“是否继续循环”的最终权限；
     * Playback 会读取编码时的 loop 元数据和当前 AnimationState，在这里决定播放或停止。
     */
    fun continueAnimationIfAvailable(stateKey: String? = null): Boolean =
        animController.requestContinueAnimation(stateKey)

    /**
     * 请求停止当前正在播放的动画。
     *
     * 底层控制器会按状态槽解析目标 generation，避免旧 stop 命令误停新动画。
     * 默认停止根状态机，传入 stateKey 后停止指定 Mixed 栏位。
     */
    fun stopAnimation(stateKey: String? = null) {
        animController.requestStopAnimation(stateKey)
    }

    /**
     * 切换到纯动画模式
     *
     * 用于内置效果 ID 驱动的动画控制器。
     * 跳过图评估，仅运行子动画状态机和根运动处理。
     *
     * @param pureAnimationPath 纯动画对应的资源路径。例如 "effects/someEffect/animation"
     * @param config 播放配置。例如 AnimationPlaybackConfig.DEFAULT
     */
    @Suppress("UNUSED_PARAMETER") // 保留纯动画模式所需的播放参数
    fun switchToPureAnimation(
        pureAnimationPath: String,
        config: AnimationPlaybackConfig = AnimationPlaybackConfig.DEFAULT,
    ) {
        // The mode is set before the transition runs. Whether a graph existed is captured first,
        // because the window clears the graph's owner effect.
        mode = AnimationMode.PURE_ANIMATION
        val hadGraphInstance = graphInstance != null
        transitionToPureAnimationState(
            hadGraphInstance = hadGraphInstance,
            window = {
                graphInstance?.updateRuntimeOwnerGasEffect(null)
                animController.enterPureAnimationState()
            },
            startAnimation = {
                animController.startAnimation(
                    key = pureAnimationPath,
                    stateKey = DEFAULT_STATE_SLOT,
                    config = config,
                )
            },
        )
    }

    /**
     * 切换到图驱动模式
     */
    fun switchToGraphDriven() {
        // Only the mode flag changes here; no graph instance is created or restored.
        mode = AnimationMode.GRAPH
    }

    // ========== 固定容量 Tick Buffer（方案 C） ==========

    /**
     * 设置父级变换提供者。
     * 必须在第一次 doTick 之前调用。
     * 持有此实例的 renderer 应在 init 中调用：
     *   `controller.setParentOffsetProvider { /* IWorldSpaceEntity rotation */ }`
     */
    fun setParentOffsetProvider(provider: ParentOffsetProvider?) =
        animController.setParentOffsetProvider(provider)

    /**
     * 推入逻辑 tick 所需的真实 deltaTime。
     * 等价于 PlaybackController.setLogicTimeStep()；
     * 首次调用会一次性填充固定容量的 ring buffer。
     */
    fun setLogicTimeStep(timeStep: Float) = animController.setLogicTimeStep(timeStep)

    /**
     * 逻辑 tick 结束后调用：推入 snapshot 并触发 activateTimer。
     * 等价于 PlaybackController.onLogicTickCompleted()。
     */
    fun onLogicTickCompleted() = animController.onLogicTickCompleted()

    /** 配置完全消费旧 buffer 后是否平滑回到正常三槽。 */
    fun setSmoothRecovery(enabled: Boolean) = animController.setSmoothRecovery(enabled)

    /**
     * 渲染帧调用：插值（如 buffer 就绪）+ AnimatableStateUpdate。
     * 等价于 PlaybackController.onRenderFrame()。
     * @param partialTick 当前帧 partialTick
     * @param forceUnpause true=取消暂停（避免 renderTick 内重复推进）
     */
    fun onRenderFrame(partialTick: Float, forceUnpause: Boolean) =
        animController.onRenderFrame(partialTick, forceUnpause)

    /**
     * 修改动画持续时间的统一入口。
     * 所有需要修改 duration 的模块（攻击节点、转身、狩猎等）都通过此方法，
     * 避免直接操作 runtime 导致状态不同步或运行时问题。
     * @param key 子动画键，null 表示主动画
     * @param newDuration 新的持续时间（秒），必须 > 0
     */
    fun modifyAnimationDuration(key: String?, newDuration: Float) {
        animController.modifyDuration(key, newDuration)
    }

    fun markIkRuntimePreview(active: Boolean, entityId: Int, reason: String) {
        animController.markIkRuntimePreview(active, entityId, reason)
    }

    /**
     * 设置攻击命中框时间轴。
     *
     * @return runtime 配置结果；active 不返回 false
     */
    fun setHitboxTimeline(timeline: HitboxWindowTimeline): HitboxTimelineSetResult {
        // When no graph instance exists, the hitbox owner falls back to "attack".
        val owner = graphInstance?.sourceId ?: "attack"
        return animController.setHitboxTimeline(timeline, owner)
    }

    /** 设置图参数。外部系统（AI/战斗/任务）调用此方法向图传递当前状态数据。 */
    fun setGraphParam(key: String, value: Any) {
        graphParameters[key] = value
        // Only a value that is falsy disables root motion, and this suspends it right away.
        // Setting the key back to true does not resume it here. Strings are read as strict
        // "true"/"false" first, then as numbers, and anything else counts as false. For example,
        // "0.0" disables and "1" is ignored.
        if (key == "spark.root_motion.enabled") {
            val rootMotionEnabled = when (value) {
                is Boolean -> value
                is Number -> value.toDouble() != 0.0
                is String -> value.toBooleanStrictOrNull() ?: value.toDoubleOrNull()?.let { it != 0.0 } ?: false
                else -> false
            }
            if (!rootMotionEnabled) {
                animController.suspendRootMotionForNonEffectRuntime()
            }
        }
    }

    fun commitPredictIkPathRuntimeState(
        requestedRuntime: Boolean,
        activeRuntime: Boolean,
    ) {
        // Predict-IK constraints are cleared whenever the runtime is not requested, even if it is
        // still active. Deferred and timing state is reset only once the runtime is no longer
        // active.
        val clearPredictConstraints = !requestedRuntime
        graphInstance?.setRuntimeConstraintSourceClear(ConstraintSource.PREDICT_IK, clearPredictConstraints)

        if (!activeRuntime) {
            predictIkTakeoverDeferredFlag = false
            predictIkTakeoverTravelSecondsOverride = null
            predictIkTakeoverDurationSecondsOverride = null
            graphParameters.remove(cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_DEFERRED)
            graphParameters.remove(cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_TRAVEL_SECONDS)
            graphParameters.remove(cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_DURATION_SECONDS)
        }
    }

    fun bindFootIkRuntimeForEffect(definition: cn.velvatec.gas.effect_def.GasEffectDefinition) {
        val graphContext = graphInstance?.ikEvaluator?.getContext()
        if (graphContext != null) {
            PredictIkRuntimeEffectManager.ensureForEffect(definition, graphContext)
        }
        if (definition.usesPredictIkRuntime) {
            // Effects that use the predict-IK runtime start with the takeover flag at 0.0 (not
            // deferred) until updatePredictIkTakeover sets it.
            graphParameters[cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_DEFERRED] = 0.0f
        }
    }

    fun updatePredictIkTakeover(
        predictDeferred: Boolean,
        steadyStartTravel: Float?,
        steadyDuration: Float?,
    ) {
        predictIkTakeoverDeferredFlag = predictDeferred
        predictIkTakeoverTravelSecondsOverride = steadyStartTravel
        predictIkTakeoverDurationSecondsOverride = steadyDuration
        // Graph parameters are floats, so the flag is stored as 1.0/0.0. When an override is null,
        // its key is removed rather than kept, so the graph does not read a stale value.
        graphParameters[cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_DEFERRED] =
            if (predictDeferred) 1.0f else 0.0f
        if (steadyStartTravel != null) {
            graphParameters[cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_TRAVEL_SECONDS] = steadyStartTravel
        } else {
            graphParameters.remove(cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_TRAVEL_SECONDS)
        }
        if (steadyDuration != null) {
            graphParameters[cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_DURATION_SECONDS] = steadyDuration
        } else {
            graphParameters.remove(cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_DURATION_SECONDS)
        }
    }

    fun setPredictIkTakeoverSource(source: PredictIkPathTakeoverSource?) {
        // A source that is already terminal is dropped on arrival instead of being held for one
        // commit.
        predictIkTakeoverSource = source?.takeIf { !isPredictIkTakeoverSourceTerminal(it) }
    }

    internal fun commitFiveStage(evaluated: FiveStageEvaluatedTicket) {
        val graph = evaluated.prepared.graph
        val model = evaluated.prepared.model
        // The ticket was built against a specific graph and model, and committing it after either
        // was swapped would write a stale pose onto the wrong instance, so both identities are
        // checked by reference before anything is applied.
        if (graphInstance !== graph) {
            throw IllegalStateException("graph instance changed before five-stage commit")
        }
        if (getAnimatable().modelController.model !== model) {
            throw IllegalStateException("model instance changed before five-stage commit")
        }
        // Deferred root motion authorization is applied first, against the same post-update
        // context the ticket was evaluated with, so that the root motion handled later in this
        // commit sees the authorization.
        evaluated.deferredRootMotion?.let {
            graph.applyDeferredRootMotionAuthorization(evaluated.prepared.postUpdateContext, it)
        }

        applyOutputHeadLookControl(graph, evaluated.output)
        val finalPose = evaluated.finalPose
        val graphRootMotion = evaluated.graphRootMotion
        if (AnimationParallelValidationDiagnostics.enabled()) {
            captureValidationSemantic(graph.definition.id.toString(), finalPose, graphRootMotion)
        }

        PoseApplicator.validatePose(finalPose, model)
        val targetPose = linkedMapOf<String, AnimationPlaybackKeyData>()

        logStairRearFinalPoseFootTrace(graph, evaluated.prepared.postUpdateContext, finalPose)
        PoseApplicator.applyPoseToModel(finalPose, model, targetPose)
        HitboxWindowRuntime.refreshAttachedSensors((getAnimatable().animatable as? Entity))

        val rootMotionConfig = animController.getRootMotionConfig()
        val rootMotionPolicy = rootMotionConfig.runtimePolicy
        commitPlayerRootMotionVisualYawOnRelease(finalPose, rootMotionConfig)

        val rootMotionOwner = graph.findPrimaryAnimationInstanceForRootMotionModifiers()
        val rootMotionOwnerBoneName = animController.resolveRootMotionBoneName(model.origin, rootMotionOwner)
        // Root translation is stripped from the pose by default only when the runtime policy
        // extracts root motion and no turn animation is playing; during a turn the root bone keeps
        // its animated motion. A graph parameter can override this default either way.
        val defaultStripRootMotionPose =
            rootMotionPolicy.extractsRootMotion && !(turnSystem.enabled && turnSystem.isPlayingTurnAnimation())
        val shouldStripRootMotionPose = readBooleanGraphParameter(
            graph,
            "strip_root_motion_pose",
            "spark.strip_root_motion_pose",
            defaultStripRootMotionPose,
        )

        // The strip root is resolved in order: the primary animation used for root motion
        // modifiers, then the primary root motion animation for the owner's bone, then the
        // configured root bone. When an animation is found, its own resolved bone name wins over
        // the name tried.
        if (shouldStripRootMotionPose) {
            var strippedRootBoneName = rootMotionOwnerBoneName
            var rootMotionRootAnim = rootMotionOwner
            if (rootMotionRootAnim == null) {
                rootMotionRootAnim = graph.findPrimaryRootMotionAnimationInstance(strippedRootBoneName)
            }
            if (rootMotionRootAnim == null && strippedRootBoneName != rootMotionConfig.rootBoneName) {
                rootMotionRootAnim = graph.findPrimaryRootMotionAnimationInstance(rootMotionConfig.rootBoneName)
                if (rootMotionRootAnim != null) {
                    strippedRootBoneName = rootMotionConfig.rootBoneName
                }
            }
            if (rootMotionRootAnim != null) {
                strippedRootBoneName = animController.resolveRootMotionBoneName(model.origin, rootMotionRootAnim)
            }
            // The axis mask from the graph's root motion takes precedence; the config mask is used
            // only when the graph produced no root motion this tick.
            val stripAxisMask = graphRootMotion?.effectiveAxisMask ?: rootMotionConfig.axisMask
            var currentRootBone = model.origin.getBone(strippedRootBoneName)
            // Stripping walks from the strip root up through every ancestor, so a parent bone
            // cannot reintroduce the translation removed from its child. Bones without an entry in
            // the target pose are skipped.
            while (currentRootBone != null) {
                val boneName = currentRootBone.name
                val transform = targetPose[boneName]
                if (transform != null) {
                    targetPose[boneName] = RootMotionPoseStripper.stripTransform(transform, stripAxisMask)
                }
                currentRootBone = currentRootBone.parent
            }
        }

        logRootMotionScaleTraceIfNeeded(graph, finalPose, targetPose, graphRootMotion, rootMotionConfig)

        // Every bone of the model gets a pose entry created here, but only bones present in the
        // target pose are overwritten. Bones the graph did not write keep their previous values.
        for (boneName in model.origin.bones.keys) {
            val pose = model.pose.getBonePoseOrCreateEmpty(boneName)
            targetPose[boneName]?.let(pose::updateInternal)
        }

        // Whether a takeover was active is sampled before root motion is handled, because handling
        // root motion can change that state this tick.
        val predictTakeoverBeforeExecute = hasActivePredictIkTakeover()
        handleGraphRootMotion(finalPose, graphRootMotion, predictTakeoverBeforeExecute)
        if (predictIkTakeoverSource != null) {
            // Reading the source once into a local gives a stable non-null value for the checks
            // below; the takeover is cleared when the source finished, was marked for removal or
            // is terminal.
            val source = predictIkTakeoverSource!!
            val finished = source.isFinished() || source.status.markedForRemoval || isPredictIkTakeoverSourceTerminal(source)
            if (finished) {
                clearPredictIkTakeoverSource("finished_or_marked")
            }
        }
        publishPredictIkTakeoverState()
        // Horizontal motion is clamped again after the takeover state is published, since
        // publishing can change the movement this clamp limits.
        clampHorizontalMotionForMeshRecoveryWait("execute_after_publish_takeover")

        emitFootPlantedEvents(evaluated.prepared.postUpdateContext)
        applyIkPelvisCollisionHeight(graph, evaluated.prepared.postUpdateContext)

        // Once the graph reports too many consecutive failures, parallel graph playback is
        // disabled on the playback controller. Disabling it does not stop the rest of this commit.
        if (graph.shouldFallbackToLegacy()) {
            logger.error(
                "ParallelGraph exceeded consecutive failure limit: graphId=${graph.definition.id}. Clearing the current graph instance",
            )
            animController.disableParallelGraph()
        }

        val livingEntity = evaluated.prepared.livingEntity
        // Curve-driven turning is applied only when no external rotation owner exists, so the two
        // never write yaw in the same tick.
        if (livingEntity != null && turnSystem.enabled && !evaluated.prepared.externalRotationOwner) {
            turnSystem.postApplyCurve(
                livingEntity,
                evaluated.prepared.deltaTime,
                graph.lastEvaluatedCurves,
                evaluated.prepared.turnSystemYawWritesAllowed,
            )
        }
        clampHorizontalMotionForMeshRecoveryWait("phys_tick_after_graph")
    }


    /**
     * Returns right away without a graph instance. Both deltas are sanitized before use, and the
     * animation delta defaults to the physics delta.
     */
    fun physTick(deltaTimeSeconds: Float = 1.0f / 60.0f, animationDeltaTimeSeconds: Float = deltaTimeSeconds) {
        val graph = graphInstance ?: return
        val physTickStartNanos = System.nanoTime()
        var preExecuteNanos = 0L
        var executeNanos = 0L
        var postTurnNanos = 0L
        logClientFirstFrameMilestone(
            graph = graph,
            stage = "phys_tick_start",
            detail = {
                "delta=$deltaTimeSeconds animationDelta=$animationDeltaTimeSeconds"
            },
            firstFrameFlag = { it.physTickStartLogged },
            markFirstFrameDone = { it.physTickStartLogged = true },
        )
        recordPlayerHeadWarmupGraphStage(graph, "phys_tick_start") {
            "delta=$deltaTimeSeconds animationDelta=$animationDeltaTimeSeconds"
        }
        if (currentClientScreenName() == "none") {
            logClientFirstFrameMilestone(
                graph = graph,
                stage = "game_screen_tick",
                detail = { "clientScreenCleared=true" },
                firstFrameFlag = { it.gameScreenTickLogged },
                markFirstFrameDone = { it.gameScreenTickLogged = true },
            )
            recordPlayerHeadWarmupGraphStage(graph, "game_screen_tick") {
                "clientScreenCleared=true"
            }
        }
        val deltaTime = sanitizeGraphDeltaTime(deltaTimeSeconds)
        val animationDeltaTime = sanitizeAnimationDeltaTime(animationDeltaTimeSeconds)
        val entity = getAnimatable().animatable as? Entity
        val preExecuteStartNanos = System.nanoTime()
        val livingEntity = entity as? LivingEntity
        resolveTurnSystemViewYaw(livingEntity, entity)?.let {
            rotationState.updateViewYaw(it, deltaTime)
        }
        val rootMotionConfig = animController.getRootMotionConfig()
        val rootMotionPolicy = rootMotionConfig.runtimePolicy
        val locomotionOwnership = rootMotionPolicy.ownership
        val ownerIsPlayer = livingEntity is Player
        // The ownership flags are published as 1/0 floats every tick so the graph reads the
        // current root motion policy. When the policy does not own yaw, the visual-yaw flag is
        // forced to 0.
        val programYawWriter = resolveProgramYawWriter(graphParameters, rootMotionPolicy, ownerIsPlayer)
        val turnSystemYawWritesAllowed = shouldAllowTurnSystemYawWrites(rootMotionPolicy, programYawWriter)
        graphParameters["spark.root_motion.owns_planar"] = if (rootMotionPolicy.ownsPlanarMovement) 1f else 0f
        graphParameters["spark.root_motion.owns_yaw"] = if (rootMotionPolicy.ownsYawRotation) 1f else 0f
        publishLocomotionOwnershipParameters(
            parameters = graphParameters,
            locomotionOwnership = locomotionOwnership,
            programYawWriter = programYawWriter,
            turnSystemYawWritesAllowed = turnSystemYawWritesAllowed,
        )
        if (!rootMotionPolicy.ownsYawRotation) {
            graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
        }
        val targetRotationAngle = resolveTargetLockHeadAngles(livingEntity)
        val aiTargetHeadSourceActive = targetRotationAngle != null
        val targetRotationSourceId = if (aiTargetHeadSourceActive) "aiming" else null
        val actionFacingOwnerActive = hasActionFacingOwner()
        val externalRotationOwner = hasExternalRotationOwner()
        // With an external rotation owner, the turn system is suppressed at the current body yaw.
        // The head is cleared unless something explicitly owns head facing. An active
        // action-facing owner counts as head owner only when an AI target angle exists.
        if (livingEntity != null && turnSystem.enabled && externalRotationOwner) {
            val explicitHeadFacingOwner = if (actionFacingOwnerActive) {
                aiTargetHeadSourceActive
            } else {
                turnSystem.hasExplicitHeadFacingOwner(
                    graphParameters = graphParameters,
                    aiTargetHeadSourceId = targetRotationSourceId,
                )
            }
            turnSystem.suppressForExternalRotationOwner(livingEntity.yBodyRot, graphParameters, clearHead = !explicitHeadFacingOwner)
            if (explicitHeadFacingOwner) {
                // The head yaw falls back from the target-lock yaw to the tracked view yaw. Input
                // yaw falls back to body yaw when the parameter is absent or unreadable.
                val headViewYaw = targetRotationAngle?.first?.toFloat() ?: rotationState.viewYawDeg
                val fallbackInputYaw = readFloatValue(graphParameters["inputYaw"]) ?: livingEntity.yBodyRot
                val inputHasInput = readBooleanValue(graphParameters["locomotion_has_input"])
                turnSystem.refreshHeadForExternalRotationOwner(
                    livingEntity = livingEntity,
                    deltaTime = deltaTime,
                    graphParameters = graphParameters,
                    viewYaw = headViewYaw,
                    fallbackInputYaw = fallbackInputYaw,
                    inputHasInput = inputHasInput,
                    aiTargetHeadSourceId = targetRotationSourceId,
                    aiTargetYawDeg = targetRotationAngle?.first,
                    aiTargetPitchDeg = targetRotationAngle?.second,
                )
            }
        } else {
            if (livingEntity != null && turnSystem.enabled) {
                // When the turn system may not write yaw, it is pinned to the yaw basis chosen by
                // the root motion config, so it does not fight root motion.
                if (!turnSystemYawWritesAllowed) {
                    val yawBasis = RootMotionYawBasis.resolve(
                        rootMotionConfig,
                        entityIsPlayer = livingEntity is Player,
                        programYawDeg = livingEntity.yRot,
                        visualYawDeg = livingEntity.yBodyRot,
                    ) { name -> graphParameters[name] }
                    turnSystem.suppressYawWritesForRootMotion(yawBasis.yawDeg, graphParameters)
                }
                turnSystem.preUpdate(
                    livingEntity = livingEntity,
                    dt = deltaTime,
                    graphParameters = graphParameters,
                    controlCurves = graph.lastEvaluatedCurves,
                    currentViewSpeed = rotationState.viewYawSpeed,
                    fallbackViewYaw = rotationState.viewYawDeg,
                    yawWritesAllowed = turnSystemYawWritesAllowed,
                    aiTargetHeadSourceId = targetRotationSourceId,
                    aiTargetYawDeg = targetRotationAngle?.first,
                    aiTargetPitchDeg = targetRotationAngle?.second,
                )
            }
        }
        preExecuteNanos = System.nanoTime() - preExecuteStartNanos
        // A graph failure is logged and swallowed, so post-turn processing still runs on the
        // curves from the last good evaluation. In that case the execute time is derived as the
        // total elapsed time minus the pre-execute time.
        try {
            val executeStartNanos = System.nanoTime()
            clampHorizontalMotionForMeshRecoveryWait("phys_tick_before_graph")
            executeGraph(graph, deltaTime, animationDeltaTime)
            clampHorizontalMotionForMeshRecoveryWait("phys_tick_after_graph")
            executeNanos = System.nanoTime() - executeStartNanos
        } catch (e: Exception) {
            executeNanos = System.nanoTime() - physTickStartNanos - preExecuteNanos
            logger.error("Graph execution failed", e)
        }
        val postTurnStartNanos = System.nanoTime()
        if (livingEntity != null && turnSystem.enabled && !externalRotationOwner) {
            turnSystem.postApplyCurve(
                livingEntity,
                deltaTime,
                graph.lastEvaluatedCurves,
                turnSystemYawWritesAllowed,
            )
        }
        postTurnNanos = System.nanoTime() - postTurnStartNanos
        val totalNanos = System.nanoTime() - physTickStartNanos
        val player = entity as? Player
        // The slow-tick log fires only for players, with tracing enabled, when a tick takes at
        // least 50 ms (50_000_000 ns). The substep index is printed 1-based.
        if (
            player != null &&
            DbeRuntimeDiagnostics.performanceTraceEnabled() &&
            totalNanos >= 50_000_000L
        ) {
            logger.info(
                "[GraphPhysTickDiag] side={} entity={} graph={} substep={}/{} total={}ms preExecute={}ms execute={}ms postTurn={}ms delta={} animDelta={} rootMotionPlanar={} rootMotionYaw={} externalRotationOwner={} turnSystem={} gameTick={} frame={}",
                if (player.level().isClientSide) "CLIENT" else "SERVER",
                "${player.type.descriptionId}#${player.id}",
                graph.definition.id,
                animController.getPhysicsSubstepIndexForDiagnostics() + 1,
                animController.getPhysicsSubstepCountForDiagnostics(),
                totalNanos / 1_000_000L,
                preExecuteNanos / 1_000_000L,
                executeNanos / 1_000_000L,
                postTurnNanos / 1_000_000L,
                deltaTime,
                animationDeltaTime,
                rootMotionPolicy.ownsPlanarMovement,
                rootMotionPolicy.ownsYawRotation,
                externalRotationOwner,
                turnSystem.enabled,
                player.level().gameTime,
                animController.getIkSamplingDebugFrameIndex(),
            )
        }
    }

    /** 开始图切换 warmup：重置 warmup 状态并清除该图已记录的正式合成帧数。 */
    private fun beginGraphSwitchWarmup(graphId: String) {
        // The previously recorded formal frames for this graph are dropped, so commands wait for
        // fresh formal frames after a rebuild.
        graphSwitchWarmupState = GraphSwitchWarmupState()
        formalTraceFramesByGraph.remove(graphId)
        logGraphSwitchWarmup(graphId, -1, 0L, 0L, false, "begin", "graph_instance_created")
    }

    private var animatable: Animatable? = null

    private var skeletonTrace: SkeletonPostProgramTrace? = null

    private var ikSourceTrace: IkRuntimeSourceTrace? = null

    /** 图切换 warmup：当前 tick 的 Graph 输出姿态。 */
    private var warmupIncomingGraphPose: PoseData? = null

    /** 图切换 warmup：当前 tick 经过 Rig 后的最终姿态。 */
    private var warmupIncomingFinalPose: PoseData? = null

    /** 图切换 warmup：最近一次正常执行得到的曲线，用于首次复用时对齐本体效果。 */
    private var warmupLatestCurves: Map<String, Float> = emptyMap()

    /** 图切换 warmup：最近一次正常执行得到的导出布料数据，用于首次复用时对齐物理模型。 */
    private var warmupLatestCloths: Map<String, Map<String, Map<String, Float>>> = emptyMap()

    /** 图切换 warmup：记录本次重建实例是否应用 Rig 后处理。 */
    private var warmupRigPassEnabled: Boolean = false

    /** 图切换 warmup：实例创建后的最大骨架锁定时间。 */
    private val graphSwitchWarmupDurationNanos: Long = GRAPH_SWITCH_WARMUP_DURATION_NANOS

    private class ClientFirstFrameTrace {
        var physTickStartLogged: Boolean = false
        var gameScreenTickLogged: Boolean = false
        var processingLogged: Boolean = false
        var graphExecuteStartLogged: Boolean = false
        var graphExecuteEndLogged: Boolean = false
        var pendingExecuteLogged: Boolean = false
        var bindPlanLogged: Boolean = false
        var compiledFramePlanLogged: Boolean = false
        var screenFlushStartLogged: Boolean = false
        var screenFlushEndLogged: Boolean = false
        var completedLogged: Boolean = false
        var pendingExecuteCacheHits: Int = 0
        var graphExecutions: Int = 0
        var attempts: Int = 0
    }

    private fun clientFirstFrameStartFlag(trace: ClientFirstFrameTrace): Boolean = trace.physTickStartLogged

    private fun clientFirstFrameStartDone(trace: ClientFirstFrameTrace) {
        trace.physTickStartLogged = true
    }

    private fun clientFirstFrameScreenFlag(trace: ClientFirstFrameTrace): Boolean = trace.screenFlushEndLogged

    private fun clientFirstFrameScreenDone(trace: ClientFirstFrameTrace) {
        trace.screenFlushEndLogged = true
    }

    private var modelStabilizationStartTime: Long? = null

    private var modelStabilizationFrameCount: Int = 0

    /** 记录每个子图已完成的正式合成帧数，决定何时允许接收指令。 */
    private val formalTraceFramesByGraph: MutableMap<String, Int> = mutableMapOf()

    /** 预缓存指令队列：到达 tick 后始终入队，forward 后执行。 */
    private data class PendingExecuteCommand(
        val effectId: String,
        val graphId: String,
        val stageId: String?,
        val params: Map<String, Float>,
        val executeTicks: IntArray,
        var executed: Boolean = false,
    )

    private val pendingExecuteQueue: MutableList<PendingExecuteCommand> = mutableListOf()

    class StartGraphCommand(
        val graphId: String,
        val effectId: String,
        params: Map<String, Any?>,
        val rootMotionMask: RootMotionAxisMask,
        val publishArtifactToClient: Boolean,
    ) {
        // Params are copied into a new map on construction, so later changes to the caller's map
        // are not seen.
        val params: Map<String, Any?> = params.toMap()
    }

    class ExecuteGraphCommand(
        val effectId: String,
        val graphId: String,
        val stageId: String?,
        params: Map<String, Any?>,
        val executeTicks: IntArray,
    ) {
        /**
         * Params are copied into a new map on construction, as in StartGraphCommand.
         */
        val params: Map<String, Any?> = params.toMap()
    }

    class StopGraphCommand(
        val effectId: String,
        val graphId: String?,
        val redirectToState: String?,
    )

    class ConfigureHitboxCommand(
        val timeline: HitboxWindowTimeline,
    )

    class AuthoritativeGasEffectHandles(
        val runtimeEffect: cn.velvatec.gas.effect.GasEffectInstance,
        val ownerEffect: cn.velvatec.gas.effect.GasEffectInstance,
    )

}
