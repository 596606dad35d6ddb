package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.root_motion.policy.RootMotionYawBasis
import cn.velvatec.animation.rotation.RotationTurnSystem
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.BufferedGraphCommandSink
import cn.velvatec.animation_graph.execution.GraphExecutionPhase
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.physics.PhysicsHost
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import org.slf4j.LoggerFactory

open class GraphAnimationController(private val animController: AnimationPlaybackController) {

    private val logger = LoggerFactory.getLogger(GraphAnimationController::class.java)
    private var graphSwitchWarmupState: GraphSwitchWarmupState? = null
    private var graphParameters: MutableMap<String, Any> = mutableMapOf()
    private var graphInstance: ParallelGraphInstance? = null
    private val rotationState = RotationState()
    private val turnSystem = RotationTurnSystem()

    companion object {
        private fun shouldLogAnimationRequestParameter(name: String): Boolean =
            name in ANIMATION_REQUEST_DIAGNOSTIC_PARAMS
    }

    internal fun prepareFiveStageUpdate(
        deltaTimeSeconds: Float,
        animationDeltaTimeSeconds: Float,
        requireCapturedQuerySnapshot: Boolean = false,
    ): FiveStageUpdateTicket {
        check(supportsFiveStageSerial(requireCapturedQuerySnapshot)) {
            "graph is not eligible for five-stage execution"
        }
        val graph = checkNotNull(graphInstance)
        val model = checkNotNull(getAnimatable().modelController.model) {
            "model instance missing for five-stage execution"
        }
        val deltaTime = sanitizeGraphDeltaTime(deltaTimeSeconds)
        val animationDeltaTime = sanitizeAnimationDeltaTime(animationDeltaTimeSeconds)
        val animatable = getAnimatable().animatable
        val mcEntity = animatable as? Entity
        val livingEntity = mcEntity as? LivingEntity
        // With a required snapshot, world queries must come from a captured view: serial-only
        // queries are rejected, ray queries need a PhysicsHost and a ready snapshot, and graphs
        // without queries get null.
        val capturedQuerySnapshot = if (requireCapturedQuerySnapshot) {
            // Both the live instance's implementations and those the definition could create are
            // checked, so a query node not yet instantiated still decides the route.
            val serialIds = graph.implementationIdsWithCapability(
                NodeCapability.UPDATE_WORLD_QUERY,
            ) + potentialImplementationIdsWithCapability(
                graph.definition,
                NodeCapability.UPDATE_WORLD_QUERY,
            )
            when (classifyAnimationQuerySnapshotRoute(serialIds)) {
                AnimationQuerySnapshotRoute.NO_QUERY -> null
                AnimationQuerySnapshotRoute.SERIAL_ONLY ->
                    error("graph contains a serial-only world query")
                AnimationQuerySnapshotRoute.SNAPSHOT_RAY -> {
                    val host = livingEntity as? PhysicsHost
                        ?: error("snapshot ray query requires a physics host")
                    val captured = captureAnimationQuerySnapshot(
                        host.physicsLevel.freshAnimationQueryView(),
                    ) ?: error("snapshot ray query is not ready")
                    AnimationR5R6Diagnostics.recordR5Admitted()
                    captured
                }
            }
        } else {
            null
        }

        val rawViewYaw = resolveTurnSystemViewYaw(livingEntity, mcEntity)
        if (rawViewYaw != null) {
            rotationState.updateViewYaw(rawViewYaw, deltaTime)
        }

        val rootMotionConfig = animController.rootMotionConfig
        val rootMotionPolicy = rootMotionConfig.runtimePolicy
        val locomotionOwnership = rootMotionPolicy.ownership
        val playerControlled = livingEntity is Player
        val programYawWriter = resolveProgramYawWriter(
            graphParameters = graphParameters,
            rootMotionPolicy = rootMotionPolicy,
            playerControlled = playerControlled,
        )
        val turnSystemYawWritesAllowed =
            shouldAllowTurnSystemYawWrites(rootMotionPolicy, programYawWriter)
        // Published as 1.0f/0.0f floats so graph conditions can read ownership like any numeric
        // parameter.
        graphParameters["spark.root_motion.owns_planar"] =
            if (rootMotionPolicy.ownsPlanarMovement) 1.0f else 0.0f
        graphParameters["spark.root_motion.owns_yaw"] =
            if (rootMotionPolicy.ownsYawRotation) 1.0f else 0.0f
        publishLocomotionOwnershipParameters(
            graphParameters = graphParameters,
            ownership = locomotionOwnership,
            programYawWriter = programYawWriter,
            turnSystemYawWritesAllowed = turnSystemYawWritesAllowed,
        )
        // Visual-yaw flag is forced off whenever root motion does not own yaw, so a stale value
        // from an earlier tick cannot keep it active.
        if (!rootMotionPolicy.ownsYawRotation) {
            graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
        }
        val targetLockHeadAngles = resolveTargetLockHeadAngles(livingEntity)
        val targetLockHeadOwner = if (targetLockHeadAngles != null) "aiming" else null
        val actionFacingOwnerActive = hasActionFacingOwner()
        val externalRotationOwner = hasExternalRotationOwner()

        // An external rotation owner takes precedence: the turn system is suppressed and only head
        // facing is refreshed, and preUpdate does not run this tick.
        if (livingEntity != null && turnSystem.enabled && externalRotationOwner) {
            // While an action facing owner is active, only a target-lock head owner counts as
            // explicit; otherwise the turn system decides from graph parameters.
            val explicitHeadFacingOwner = if (actionFacingOwnerActive) {
                targetLockHeadOwner != null
            } else {
                turnSystem.hasExplicitHeadFacingOwner(
                    graphParameters = graphParameters,
                    targetLockHeadOwner = targetLockHeadOwner,
                )
            }
            turnSystem.suppressForExternalRotationOwner(
                currentBodyYawDeg = livingEntity.yBodyRot,
                graphParameters = graphParameters,
                resetImplicitHeadTarget = !explicitHeadFacingOwner,
            )
            if (explicitHeadFacingOwner) {
                val externalHeadViewYaw = targetLockHeadAngles?.first ?: rotationState.viewYawDeg
                // Falls back to body yaw when inputYaw is missing or not a readable float.
                val externalHeadInputYaw = readFloatValue(graphParameters["inputYaw"])
                    ?: livingEntity.yBodyRot
                val externalHeadHasInput = readBooleanValue(graphParameters["locomotion_has_input"])
                turnSystem.refreshHeadForExternalRotationOwner(
                    livingEntity = livingEntity,
                    deltaTimeSeconds = deltaTime,
                    graphParameters = graphParameters,
                    viewYawDeg = externalHeadViewYaw,
                    inputYawDeg = externalHeadInputYaw,
                    inputHasIntent = externalHeadHasInput,
                    targetLockHeadOwner = targetLockHeadOwner,
                    targetLockYawDeg = targetLockHeadAngles?.first,
                    targetLockPitchDeg = targetLockHeadAngles?.second,
                )
            }
        } else if (livingEntity != null && turnSystem.enabled) {
            // When root motion or another writer holds yaw, the turn system is pinned to the
            // root-motion yaw basis before preUpdate, which then runs with yaw writes disabled.
            if (!turnSystemYawWritesAllowed) {
                val yawBasis = RootMotionYawBasis.resolve(
                    rootMotionConfig,
                    livingEntity is Player,
                    livingEntity.yRot,
                    livingEntity.yBodyRot,
                ) { key -> graphParameters[key] }
                turnSystem.suppressYawWritesForRootMotion(
                    currentBodyYawDeg = yawBasis.yawDeg,
                    graphParameters = graphParameters,
                )
            }
            turnSystem.preUpdate(
                livingEntity = livingEntity,
                deltaTimeSeconds = deltaTime,
                graphParameters = graphParameters,
                posePlan = graph.lastEvaluatedCurves,
                viewYawSpeedDegPerSecond = rotationState.viewYawSpeed,
                viewYawDeg = rotationState.viewYawDeg,
                allowYawWrites = turnSystemYawWritesAllowed,
                targetLockHeadOwner = targetLockHeadOwner,
                targetLockYawDeg = targetLockHeadAngles?.first,
                targetLockPitchDeg = targetLockHeadAngles?.second,
            )
        }
        // Horizontal motion is clamped again after the takeover sync, because
        // syncPredictIkTakeover can change the state the clamp depends on.
        clampHorizontalMotionForMeshRecoveryWait("phys_tick_before_graph")
        val isTeleporting = animController.consumeTeleportFlag()
        syncPredictIkTakeover(graph)
        clampHorizontalMotionForMeshRecoveryWait("execute_after_initial_takeover_sync")
        advanceStairBodyLean(deltaTime.toDouble())
        advanceStairRearLegRecoveryTilt(deltaTime.toDouble())
        // Warmup must stay inactive for the whole preparation; this is checked after the takeover
        // sync and stair steps, which run before it.
        check(graphSwitchWarmupState == null) {
            "graph switch warmup became active during five-stage preparation"
        }
        val updateGraphContext = createPrePoseGraphContext(
            graph = graph.definition,
            isTeleporting = isTeleporting,
            requireRequiredGraphParameters = false,
            phase = GraphExecutionPhase.UPDATE,
        )
        val level = livingEntity?.level()
        val updateContext = UpdateContext(
            deltaTimeSeconds = deltaTime,
            animationDeltaTimeSeconds = animationDeltaTime,
            isTeleporting = isTeleporting,
            graphContext = updateGraphContext,
            levelGameTime = level?.gameTime ?: Long.MIN_VALUE,
            updateMode = GraphUpdateMode.ADVANCE,
            worldQueryService = createGraphWorldQueryService(
                guardedRayView = capturedQuerySnapshot?.guardedRayView,
                allowLiveRayFallback = !requireCapturedQuerySnapshot,
            ),
            commandSink = createGraphCommandSink(graph),
        )

        updatePredictIkApproachPhaseAssist(graph)

        return FiveStageUpdateTicket(
            graph = graph,
            model = model,
            deltaTime = deltaTime,
            livingEntity = livingEntity,
            externalRotationOwner = externalRotationOwner,
            turnSystemYawWritesAllowed = turnSystemYawWritesAllowed,
            isTeleporting = isTeleporting,
            updateContext = updateContext,
        )
    }

    /**
     * Runs between prepareFiveStageUpdate and finishFiveStageUpdate; graph and model must still be
     * the ones captured in the ticket, otherwise the prepared context points at a stale instance.
     */
    internal fun updateFiveStage(
        ticket: FiveStageUpdateTicket,
    ): FiveStageUpdatedTicket {
        try {
            check(graphInstance === ticket.graph) {
                "graph instance changed during five-stage update"
            }
            check(getAnimatable().modelController.model === ticket.model) {
                "model instance changed during five-stage update"
            }
            ticket.graph.update(ticket.updateContext)
            // Sync groups run between graph.update and executeUpdatePass, so the update pass sees
            // group-synchronised playback for this tick.
            animController.runSyncGroups(ticket.updateContext.isTeleporting)
            ticket.graph.executeUpdatePass(ticket.updateContext)
            return FiveStageUpdatedTicket(ticket)
        } catch (failure: Throwable) {
            // Deferred graph notify ticks queued by this update would otherwise survive into the
            // next tick after a failed pass; the failure is still rethrown to the caller.
            animController.clearDeferredGraphNotifyTicks()
            throw failure
        }
    }

    internal fun finishFiveStageUpdate(
        updated: FiveStageUpdatedTicket,
    ): FiveStageEvaluateTicket {
        val ticket = updated.prepared
        val graph = ticket.graph
        check(graphInstance === graph) { "graph instance changed before five-stage post-update" }
        check(getAnimatable().modelController.model === ticket.model) {
            "model instance changed before five-stage post-update"
        }
        // The cast assumes the sink built by createGraphCommandSink in preparation is buffered;
        // commands recorded during the update pass are applied here at a committed boundary.
        flushGraphCommands(
            graph = graph,
            commandSink = ticket.updateContext.commandSink as BufferedGraphCommandSink,
            assumeCommittedBoundary = true,
        )
        // Takeover is synced a second time because flushed commands may have changed it.
        syncPredictIkTakeover(graph)
        clampHorizontalMotionForMeshRecoveryWait("execute_after_update_takeover_sync")
        val postUpdateContext = createPrePoseGraphContext(
            graph = graph.definition,
            isTeleporting = ticket.isTeleporting,
            requireRequiredGraphParameters = false,
            phase = GraphExecutionPhase.POST_IK,
        )
        // IK lock signals are frozen after the post-update context is built, so evaluation reads
        // one consistent snapshot for this tick.
        animController.freezeIkLockSignalsSnapshotThisTick()
        return FiveStageEvaluateTicket(
            graph = graph,
            model = ticket.model,
            deltaTime = ticket.deltaTime,
            livingEntity = ticket.livingEntity,
            externalRotationOwner = ticket.externalRotationOwner,
            turnSystemYawWritesAllowed = ticket.turnSystemYawWritesAllowed,
            isTeleporting = ticket.isTeleporting,
            postUpdateContext = postUpdateContext,
        )
    }

    /**
     * Evaluation must follow finishFiveStageUpdate; graph and model identity are rechecked because
     * this suspends and other work may swap them.
     */
    internal suspend fun evaluateFiveStage(
        ticket: FiveStageEvaluateTicket,
    ): FiveStageEvaluatedTicket {
        check(graphInstance === ticket.graph) { "graph instance changed during five-stage evaluate" }
        check(getAnimatable().modelController.model === ticket.model) {
            "model instance changed during five-stage evaluate"
        }

        var deferredRootMotion: ParallelGraphInstance.DeferredRootMotionEvaluation? = null
        val output = try {
            val evaluation =
                ticket.graph.evaluateOutputWithDeferredRootMotionAuthorization(ticket.postUpdateContext)
            deferredRootMotion = evaluation
            evaluation.output
        } catch (e: Exception) {
            // Plain pose evaluation without root motion as a fallback.
            logger.warn("five-stage evaluateOutputWithRootMotion failed; falling back to evaluate: ${e.message}")
            val pose = ticket.graph.evaluate(ticket.postUpdateContext)
            NodeOutput(pose = pose)
        }

        // A missing pose becomes an empty pose so callers always get non-null pose data.
        val finalPose = output.pose ?: PoseData.empty()

        return FiveStageEvaluatedTicket(
            prepared = ticket,
            output = output,
            finalPose = finalPose,
            rootMotionOutput = output.rootMotion,
            deferredRootMotion = deferredRootMotion,
        )
    }

    private var lastValidationSemanticSample: ValidationSemanticSample? = null
    private var nextValidationSemanticSequence = 0L
    private var recordedValidationSemanticSequence = 0L

    /**
     * Samples are recorded only while diagnostics are enabled and never for players; each gets a
     * rising sequence number.
     */
    private fun captureValidationSemantic(
        graphId: String,
        pose: PoseData,
        rootMotion: RootMotionData,
    ) {
        if (!AnimationParallelValidationDiagnostics.enabled()) return
        if (getAnimatable().animatable is Player) return
        nextValidationSemanticSequence++
        lastValidationSemanticSample = ValidationSemanticSample(
            sequence = nextValidationSemanticSequence,
            graphId = graphId,
            pose = pose,
            rootMotion = rootMotion,
        )
    }

    internal fun recordLastValidationSemantic(route: AnimationValidationRoute) {
        if (!AnimationParallelValidationDiagnostics.enabled()) return
        val sample = lastValidationSemanticSample ?: return
        // The sequence guard ensures each sample is reported at most once, even when several
        // routes call in for the same sample.
        if (sample.sequence == recordedValidationSemanticSequence) return
        recordedValidationSemanticSequence = sample.sequence
        AnimationParallelValidationDiagnostics.recordSemantic(
            route = route,
            entity = getAnimatable().animatable as? Entity,
            graphId = sample.graphId,
            pose = sample.pose,
            rootMotion = sample.rootMotion,
            parameters = getNetworkedParameters(),
        )
    }
}
