package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.source.PredictIkPathTakeoverSource
import cn.velvatec.animation.rotation.RotationTurnSystem
import cn.velvatec.animation_graph.execution.BufferedGraphCommandSink
import cn.velvatec.animation_graph.execution.GraphExecutionPhase
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.player.PlayerAnimationStallDiagnostics
import cn.velvatec.animation_graph.player.PlayerAnimationWarmupDiagnostics
import cn.velvatec.animation_graph.util.RootMotionPoseStripper
import cn.velvatec.gas.hitbox.HitboxWindowRuntime
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import com.mojang.logging.LogUtils
import kotlinx.coroutines.runBlocking
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import org.slf4j.Logger
import kotlin.math.abs

class GraphAnimationController(
    /**
         * 动画播放控制器
         */
    private val animController: AnimationPlaybackController,
    /**
         * 旋转/转身系统
         */
    private val turnSystem: RotationTurnSystem
) {

    private val logger: Logger = LogUtils.getLogger()

    /** 是否是服务端侧调用 */
    private val isServer = !CraftDbeClient.isClient
    private var postWarmupTraceFramesRemaining = 0
    private var postWarmupTraceFrameIndex = 0
    private var postWarmupTraceReason = ""
    private val formalTraceFramesByGraph = mutableMapOf<String, Int>()
    private var predictIkTakeoverSource: PredictIkPathTakeoverSource? = null

    companion object {
        private val POST_IK_CONTEXT_DEPENDENT_IMPL_IDS = setOf(
            "graph.pose.set",
            "graph.output.final_pose",
            "graph.animation.sync_track",
            "graph.animation.sync_marker",
            "graph.animation.sequence"
        )
    }

    /**
     * 执行并行图：更新图、计算 pre-pose 与 post-IK pose，写入模型并处理 root motion。
     * @param animationDeltaTime 传给图执行的动画 dt
     */
    private fun executeGraphLocked(
        graph: ParallelGraphInstance,
        deltaTime: Float,
        animationDeltaTime: Float
    ) {
        val model = animatable.modelController.model ?: run {
            logger.trace("Model instance missing; skipping graph execution")
            return
        }
        val localPlayer = if (!isServer) (animatable.animatable as? Player)?.takeIf { it.isLocalPlayer } else null
        val graphStartNs = System.nanoTime()

        // The teleport flag is consumed here, once per execution, and the same value is reused for
        // every context built this call.
        val isTeleporting = animController.consumeTeleportFlag()
        // Takeover sync and the horizontal clamp run before the update and again after command
        // flush, because the update pass can start or end a takeover.
        syncPredictIkTakeover(graph)
        clampHorizontalMotionForMeshRecoveryWait("execute_after_initial_takeover_sync")
        advanceStairBodyLean(deltaTime)
        advanceStairRearLegRecoveryTilt(deltaTime)

        val rigPassEnabled = graph.definition.rigPassEnabled && graph.definition.rigPassGraphId != null && animController.enableIkSnapshot
        val effectiveRigPass = rigPassEnabled
        logGraphSwitchWarmupProbe(graph, effectiveRigPass, "before_slice")
        // A warmup slice may consume this whole call; nothing is updated or applied to the model
        // in that case.
        if (consumeGraphSwitchWarmup(graph, effectiveRigPass)) {
            return
        }
        logGraphSwitchWarmupProbe(graph, effectiveRigPass, "after_slice_miss")
        val graphIdText = graph.definition.id.toString()
        val warmupDiagnostics = graphWarmupDiagnosticsEnabled()
        val postWarmupFrame = warmupDiagnostics && postWarmupTraceFramesRemaining > 0
        val formalTraceFrameCount = formalTraceFramesByGraph.getOrDefault(graphIdText, 0)
        // Formal-entry tracing covers at most 5 frames per graph id, only while the IK sampling
        // frame index is at most 40, and never on a post-warmup trace frame.
        val formalTraceFrame = warmupDiagnostics &&
            !postWarmupFrame &&
            formalTraceFrameCount < 5 &&
            animController.ikSamplingDebugFrameIndex <= 40L
        val traceFrame = postWarmupFrame || formalTraceFrame
        // Trace frame numbers are 1-based: post-warmup frames continue from the running counter,
        // formal frames from the per-graph count.
        val postWarmupFrameIndex = when {
            postWarmupFrame -> postWarmupTraceFrameIndex + 1
            formalTraceFrame -> formalTraceFrameCount + 1
            else -> 0
        }
        val postWarmupReason = when {
            postWarmupFrame -> postWarmupTraceReason.ifBlank { "warmup_complete" }
            formalTraceFrame -> "formal_entry"
            else -> ""
        }
        val postWarmupStageNanos = linkedMapOf<String, Long>()

        // 仅在诊断帧记录各阶段耗时
        fun <T> tracePostWarmupStage(stageName: String, block: () -> T): T {
            if (!traceFrame) {
                return block()
            }
            val stageStartNs = System.nanoTime()
            try {
                return block()
            } finally {
                postWarmupStageNanos[stageName] = System.nanoTime() - stageStartNs
            }
        }

        // ========== UPDATE 阶段上下文 ==========
        val updateGraphContext = createPrePoseGraphContext(graph.definition, isTeleporting, effectiveRigPass, GraphExecutionPhase.UPDATE)

        // ========== 构建 UpdateContext ==========
        if (effectiveRigPass && animController.enableIkSnapshot) {
            // Marks that IK sampling this tick comes from the graph's Rig Pass, before the update
            // runs.
            animController.markIkSamplingFromGraphRigPassThisTick()
        }

        val updateContext = UpdateContext(
            deltaTime = deltaTime,
            animDeltaTime = animationDeltaTime,
            isTeleporting = isTeleporting,
            graphContext = updateGraphContext,
            gameTime = (animatable.animatable as? LivingEntity)?.let { entity ->
                if (entity.level() != null) entity.level().gameTime else Long.MIN_VALUE
            } ?: Long.MIN_VALUE,
            updateMode = GraphUpdateMode.ADVANCE,
            worldQueryService = createGraphWorldQueryService(),
            commandSink = createGraphCommandSink(graph)
        )

        updatePredictIkApproachPhaseAssist(graph)

        try {
            // ========== 执行 Update Pass ==========
            val graphUpdateStartNs = System.nanoTime()
            try {
                tracePostWarmupStage("graph.update") {
                    // The 50 ms stall threshold timing wraps graph.update only on the client with
                    // performance tracing enabled.
                    if (isServer || !DbeRuntimeDiagnostics.performanceTraceEnabled()) {
                        graph.update(updateContext)
                    } else {
                        val startNs = System.nanoTime()
                        try {
                            graph.update(updateContext)
                        } finally {
                            val elapsedNs = System.nanoTime() - startNs
                            if (elapsedNs >= 50_000_000L) {
                                PlayerAnimationStallDiagnostics.recordDurationLocalPlayer(
                                    localPlayer,
                                    graph.definition.id,
                                    "controller.graph.update",
                                    elapsedNs,
                                    "frame=${animController.ikSamplingDebugFrameIndex} rigPass=$effectiveRigPass dt=$deltaTime animDt=$animationDeltaTime"
                                )
                            }
                        }
                    }
                }
            } catch (error: Throwable) {
                // On a failed update the deferred notify ticks are dropped before rethrowing.
                animController.clearDeferredGraphNotifyTicks()
                throw error
            }
            logPlayerAnimGraphStage(graph, "graph.update", System.nanoTime() - graphUpdateStartNs, "rigPass=$rigPassEnabled dt=$deltaTime animDt=$animationDeltaTime")
            logClientFirstFrameMilestone(
                graph = graph,
                phase = "update_complete",
                message = { "lastUpdateMs=${graph.getLastUpdateTime() / 1_000_000}" },
                extendedState = {
                    executeGraphLockedLambda5(it)
                },
                closedState = {
                    executeGraphLockedLambda6(it)
                }
            )
            recordPlayerHeadWarmupGraphStage(graph, "update_complete") {
                "lastUpdateMs=${graph.getLastUpdateTime() / 1_000_000}"
            }

            tracePostWarmupStage("syncGroups") {
                measureBridgeStage(graph, "syncGroups") {
                    animController.runSyncGroups(updateContext.isTeleporting)
                }
            }

            tracePostWarmupStage("updatePass") {
                measureBridgeStage(graph, "updatePass") {
                    graph.executeUpdatePass(updateContext)
                }
            }

            tracePostWarmupStage("flushCommands") {
                measureBridgeStage(graph, "flushCommands") {
                    // The cast holds because the context's sink was built by
                    // createGraphCommandSink just above.
                    val commands = updateContext.commandSink as BufferedGraphCommandSink
                    flushGraphCommands(graph, commands, true)
                }
            }


            tracePostWarmupStage("predictIkTakeover") {
                measureBridgeStage(graph, "predictIkTakeover") {
                    syncPredictIkTakeover(graph)
                }
            }
            tracePostWarmupStage("meshRecoveryClamp") {
                measureBridgeStage(graph, "meshRecoveryClamp") {
                    clampHorizontalMotionForMeshRecoveryWait("execute_after_update_takeover_sync")
                }
            }
            // ========== 执行 PRE_POSE ==========
            val prePoseContext = tracePostWarmupStage("prePoseContext") {
                measureBridgeStage(graph, "prePoseContext") {
                    // 如果启用 Rig Pass，Pass 1 使用 PRE_POSE 阶段；否则直接使用 POST_IK
                    if (effectiveRigPass) {
                        createPrePoseGraphContext(
                            definition = graph.definition,
                            isTeleporting = isTeleporting,
                            includePoseSource = true,
                            phase = GraphExecutionPhase.PRE_POSE
                        )
                    } else {
                        createPrePoseGraphContext(
                            definition = graph.definition,
                            isTeleporting = isTeleporting,
                            includePoseSource = false,
                            phase = GraphExecutionPhase.POST_IK
                        )
                    }
                }
            }
            run {
                tracePostWarmupStage("freezeIkLock") {
                    measureBridgeStage(graph, "freezeIkLock") {
                        // IK lock signals are frozen after the update pass and before pre-pose
                        // evaluation, so the pre-pose and post-IK evaluations read the same
                        // snapshot.
                        animController.freezeIkLockSignalsSnapshotThisTick()
                    }
                }
            }

            // The debug hook is handed to pre-pose evaluation only when Rig Pass is on.
            val debugHookBeforePrePose = if (rigPassEnabled) graph.debugHook else null
            val debugHookDuringPrePose = retainPrePoseObservableDebugHook(debugHookBeforePrePose)
            val (prePose, prePoseRootMotion) = tracePostWarmupStage("prePoseEvaluate") {
                measureBridgeStage(graph, "prePoseEvaluate") {
                    executeGraphLockedEvaluatePrePose(
                        hookBefore = debugHookBeforePrePose,
                        graph = graph,
                        hookDuring = debugHookDuringPrePose,
                        context = prePoseContext,
                        controller = this@GraphAnimationController
                    )
                }
            }
            logClientFirstFrameMilestone(
                graph = graph,
                phase = "pre_pose_evaluated",
                message = { "poseBones=${prePose.getBoneTransforms().size} rootMotion=${prePoseRootMotion != null}" },
                extendedState = {
                    executeGraphLockedLambda17(it)
                },
                closedState = {
                    executeGraphLockedLambda18(it)
                }
            )
            recordPlayerHeadWarmupGraphStage(graph, "pre_pose_evaluated", prePose.getBoneTransform("head")) {
                "poseBones=${prePose.getBoneTransforms().size} rootMotion=${prePoseRootMotion != null}"
            }

            // ========== Rig Pass（如果启用） ==========
            val postIkContext = if (effectiveRigPass) {
                val ikEnvSnapshot = tracePostWarmupStage("rigPass") {
                    measureBridgeStage(graph, "rigPass") {
                        executeRigPass(graph.definition, isTeleporting, prePose, prePoseContext)
                    }
                }

                // 将 IK 环境快照注入到 Context，切换到 POST_IK 阶段
                prePoseContext.withIkEnv(ikEnvSnapshot, GraphExecutionPhase.POST_IK)
            } else {
                prePoseContext
            }

            // 获取 POST_IK 阶段的 Pose（如果 postIkContext 与 prePoseContext 是同一个对象，复用之前的结果）
            // 仅当本帧执行过 Rig Pass 时，才清理依赖 POST_IK 上下文的缓存后重新 evaluate。
            val (finalPose, rootMotionData) = if (postIkContext === prePoseContext) {
                Pair(prePose, prePoseRootMotion)
            } else {
                // Rig Pass output differs from the pre-pose, so nodes whose results depend on the
                // POST_IK context, and everything downstream of them, must drop their cached
                // evaluate results; otherwise the second evaluate would return the stale pre-pose
                // values.
                graph.clearEvaluateCacheForImplementationsAndDependents(POST_IK_CONTEXT_DEPENDENT_IMPL_IDS)

                tracePostWarmupStage("postIkEvaluate") {
                    measureBridgeStage(graph, "postIkEvaluate") {
                        runBlocking {
                            executeGraphLockedPostIk(postIkContext, graph, controller = this@GraphAnimationController)
                        }
                    }
                }
            }
            if (AnimationParallelValidationDiagnostics.enabled()) {
                captureValidationSemantic(graph.definition.id.toString(), finalPose, rootMotionData)
            }
            logClientFirstFrameMilestone(
                graph = graph,
                phase = "final_pose_ready",
                message = {
                    "poseBones=${finalPose.getBoneTransforms().size} rootMotion=${rootMotionData != null} postIk=${postIkContext !== prePoseContext}"
                },
                extendedState = {
                    executeGraphLockedLambda23(it)
                },
                closedState = {
                    executeGraphLockedLambda24(it)
                }
            )
            recordPlayerHeadWarmupGraphStage(graph, "final_pose_ready", finalPose.getBoneTransform("head")) {
                "poseBones=${finalPose.getBoneTransforms().size} rootMotion=${rootMotionData != null} postIk=${postIkContext !== prePoseContext}"
            }

            // Validate pose before applying to model
            val poseValidation = PoseApplicator.validatePose(finalPose, model)
            val validPose = poseValidation.first

            if (logger.isDebugEnabled) {
                val importantBones = listOf("root", animController.leftFootBoneNameForIk, animController.rightFootBoneNameForIk, "leftLeg", "leftForeLeg", "leftFoot", "rightLeg", "rightForeLeg", "rightFoot")
                val bonePresence = importantBones.associateWith { finalPose.getBoneTransforms().containsKey(it) }

            }

            // Filled by applyPoseToModel, then edited by root-motion stripping before being
            // written into the bone poses.
            val finalTransformsMap = mutableMapOf<String, AnimationPlaybackKeyData>()

            logStairRearFinalPoseFootTrace(graph, postIkContext, finalPose)
            tracePostWarmupStage("poseApply") {
                measureBridgeStage(graph, "poseApply") {
                    PoseApplicator.applyPoseToModel(finalPose, model, finalTransformsMap)
                }
            }

            // ========== 应用 Root Motion ==========
            val thirdPartyInstance = animatable.animatable
            HitboxWindowRuntime.refreshAttachedSensors(
                thirdPartyInstance as? Entity,
            )
            // Root motion counts as present when translation length squared exceeds 1e-9 or the
            // rotation differs from identity (x, y, z near 0 and w near 1); tiny float noise is
            // ignored.
            val hasGraphRootMotion = rootMotionData?.let { rm ->
                rm.translation.lengthSqr() > 1e-9 ||
                    abs(rm.rotation.x) + abs(rm.rotation.y) + abs(rm.rotation.z) > 1e-6 ||
                    abs(rm.rotation.w - 1f) > 1e-6
            } ?: false
            val hasPredictIkTakeover = hasActivePredictIkTakeover()
            val rootMotionConfig = animController.rootMotionConfig
            // Graph publishes root motion (or a predict-IK takeover is active) but the policy does
            // not extract it, so that motion is not applied; logged only when game time is a
            // multiple of 40 to limit spam.
            if ((hasGraphRootMotion || hasPredictIkTakeover) && !rootMotionConfig.runtimePolicy.extractsRootMotion) {
                val explicitConfigGameTime = (animatable.animatable as? LivingEntity)?.let { entity ->
                    if (entity.level() != null) entity.level().gameTime else 0L
                } ?: 0L
                if (explicitConfigGameTime % 40L == 0L) {
                    logger.debug(
                        "[RootMotion-ExplicitConfig] graph={} publishesRootMotion={} predictIkTakeover={} extractionDisabled=true enabled={} mode={} rootBone={} axisMask=({},{},{},{}) retention={} graphTranslation={} graphBlendWeight={} add RootMotion node or enable its settings",
                        graph.definition.id,
                        hasGraphRootMotion,
                        hasPredictIkTakeover,
                        rootMotionConfig.enabled,
                        rootMotionConfig.rootMotionMode,
                        rootMotionConfig.rootBoneName,
                        rootMotionConfig.axisMask.x,
                        rootMotionConfig.axisMask.y,
                        rootMotionConfig.axisMask.z,
                        rootMotionConfig.axisMask.yaw,
                        rootMotionConfig.vanillaMovementRetention,
                        formatDebugVec3(rootMotionData?.translation),
                        formatDebugScalar(rootMotionData?.blendWeight?.toDouble())
                    )
                }
            }
            val rootMotionPolicy = rootMotionConfig.runtimePolicy

            commitPlayerRootMotionVisualYawOnRelease(finalPose, rootMotionConfig)

            // Skip root motion pose stripping when turn animation is running.
            val stripRootMotionPrimaryInstance = graph.findPrimaryAnimationInstanceForRootMotionModifiers()
            val stripRootMotionRootBone = animController.resolveRootMotionBoneName(model.origin, stripRootMotionPrimaryInstance)
            // Stripping defaults to on whenever the policy extracts root motion, except while a
            // turn animation plays; a graph parameter under either of the two names can override
            // this default.
            val defaultStripRootMotionPose = rootMotionPolicy.extractsRootMotion &&
                !(turnSystem.enabled && turnSystem.isPlayingTurnAnimation)
            val shouldStripRootMotionPose = readBooleanGraphParameter(
                graph,
                "strip_root_motion_pose",
                "spark.strip_root_motion_pose",
                defaultStripRootMotionPose
            )
            if (shouldStripRootMotionPose) {
                var resolvedRootInstance = stripRootMotionPrimaryInstance
                    ?: graph.findPrimaryRootMotionAnimationInstance(stripRootMotionRootBone)
                var stripRootBoneName = stripRootMotionRootBone
                // 兜底：若建议名字上没找到，退到配置 rootBoneName，避免因模型骨骼命名差异错过 strip。
                if (resolvedRootInstance == null && stripRootMotionRootBone != rootMotionConfig.rootBoneName) {
                    resolvedRootInstance = graph.findPrimaryRootMotionAnimationInstance(rootMotionConfig.rootBoneName)
                    if (resolvedRootInstance != null) {
                        stripRootBoneName = rootMotionConfig.rootBoneName
                    }
                }
                // Once an instance is found, the bone name is resolved again against that
                // instance, so the strip follows the bone that instance actually drives.
                if (resolvedRootInstance != null) {
                    stripRootBoneName = animController.resolveRootMotionBoneName(model.origin, resolvedRootInstance)
                }

                val axisMask = rootMotionData?.effectiveAxisMask ?: rootMotionConfig.axisMask
                var currentBone = model.origin.getBone(stripRootBoneName)
                // Walks from the root-motion bone up through every ancestor, stripping each
                // animated transform on the chosen axes, so translation carried by a parent cannot
                // reintroduce the motion that root motion already moves the entity by.
                while (currentBone != null) {
                    val animTransform = finalTransformsMap[currentBone.name]
                    if (animTransform != null) {
                        finalTransformsMap[currentBone.name] = RootMotionPoseStripper.stripTransform(animTransform, axisMask)
                    }
                    currentBone = currentBone.parent
                }
            }
            logRootMotionScaleTraceIfNeeded(
                graph = graph,
                finalPose = finalPose,
                posedTransforms = finalTransformsMap,
                rootMotionData = rootMotionData,
                rootMotionConfig = rootMotionConfig
            )
            // Every model bone gets a pose entry, even when the final pose has no transform for
            // it; only bones with a transform are updated.
            model.origin.bones.forEach { (boneName, _) ->
                val bonePose = model.pose.getBonePoseOrCreateEmpty(boneName)
                finalTransformsMap[boneName]?.let { transform ->
                    bonePose.updateInternal(transform)
                }
            }
            if (!isServer && PlayerAnimationWarmupDiagnostics.enabled()) {
                val localPlayer = (animatable.animatable as? Player)?.takeIf { it.isLocalPlayer }
                if (localPlayer != null) {
                    PlayerAnimationWarmupDiagnostics.recordPoseApplication(
                        localPlayer,
                        graph.definition.id.toString(),
                        animController.ikSamplingDebugFrameIndex,
                        finalPose,
                        finalTransformsMap,
                        PlayerAnimationWarmupDiagnostics.TRACE_BONES.associateWith { boneName ->
                            model.pose.bonePoses[boneName]?.internalTransform
                        },
                        model.origin.bones.size,
                        "postModelCommit"
                    )
                }
            }
            recordPlayerHeadWarmupGraphStage(graph, "model_pose_committed", finalPose.getBoneTransform("head"), finalTransformsMap["head"], model.pose.bonePoses["head"]?.internalTransform) {
                "targetBones=${finalTransformsMap.size} modelBones=${model.origin.bones.size}"
            }
            logClientFirstFrameMilestone(
                graph = graph,
                phase = "model_pose_committed",
                message = {
                    "targetBones=${finalTransformsMap.size} modelBones=${model.origin.bones.size}"
                },
                extendedState = {
                    executeGraphLockedLambda34(it)
                },
                closedState = {
                    executeGraphLockedLambda35(it)
                }
            )

            tracePostWarmupStage("rootMotionHandle") {
                measureBridgeStage(graph, "rootMotionHandle") {
                    handleGraphRootMotion(
                        finalPose = finalPose,
                        rootMotionData = rootMotionData,
                        hasPredictIkTakeover = hasPredictIkTakeover
                    )
                }
            }

            // A finished, removal-marked or terminal takeover source is cleared before its state
            // is published.
            predictIkTakeoverSource?.let { source ->
                if (source.isFinished || source.status.markedForRemoval || isPredictIkTakeoverSourceTerminal(source)) {
                    clearPredictIkTakeoverSource("finished_or_marked")
                }
            }

            publishPredictIkTakeoverState()
            clampHorizontalMotionForMeshRecoveryWait("execute_after_publish_takeover")
            emitFootPlantedEvents(postIkContext)

            applyIkPelvisCollisionHeight(graph, postIkContext)

            // After too many consecutive failures the parallel graph is disabled; the current call
            // still completes.
            if (graph.shouldFallbackToLegacy()) {
                logger.error("ParallelGraph exceeded consecutive failure limit: graphId=${graph.definition.id.toString()}. Clearing the current graph instance")
                animController.disableParallelGraph()
            }

        } finally {
            val graphTraceNs = System.nanoTime() - graphStartNs
            if (traceFrame) {
                logPostWarmupFrame(
                    graph = graph,
                    frameIndex = postWarmupFrameIndex,
                    graphNanos = graphTraceNs,
                    ikSamplingValid = rigPassEnabled,
                    stageNanos = postWarmupStageNanos,
                    reason = postWarmupReason
                )
                // Post-warmup counters advance only on post-warmup trace frames; the reason resets
                // when the remaining count reaches 0, never dropping below 0.
                if (postWarmupFrame) {
                    postWarmupTraceFrameIndex++
                    postWarmupTraceFramesRemaining = (postWarmupTraceFramesRemaining - 1).coerceAtLeast(0)
                    if (postWarmupTraceFramesRemaining == 0) {
                        postWarmupTraceReason = ""
                    }
                } else if (formalTraceFrame) {
                    formalTraceFramesByGraph[graphIdText] = formalTraceFrameCount + 1
                }
            }
            logPlayerAnimGraphStage(graph, "executeGraph.total", graphTraceNs, "rigPass=$rigPassEnabled dt=$deltaTime animDt=$animationDeltaTime")
            if (!isServer) {
                val elapsedNs = System.nanoTime() - graphStartNs
                // Total-duration stall recording on the client uses the same 50 ms threshold and
                // runs even when the execution threw.
                if (elapsedNs >= 50_000_000L) {
                    PlayerAnimationStallDiagnostics.recordDurationLocalPlayer(
                        localPlayer,
                        graph.definition.id,
                        "controller.executeGraph.total",
                        elapsedNs,
                        "frame=${animController.ikSamplingDebugFrameIndex} rigPass=$rigPassEnabled dt=$deltaTime animDt=$animationDeltaTime"
                    )
                }
            }
        }
    }

}
