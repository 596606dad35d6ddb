package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.debug.CompositeDebugHook
import cn.velvatec.animation_graph.debug.DebugHook
import cn.velvatec.animation_graph.debug.PrePoseObservableDebugHook
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.GraphExecutionPhase
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.player.PlayerAnimationStallDiagnostics
import cn.velvatec.model.ModelInstance
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale
import kotlin.math.sqrt

class GraphAnimationController(
    private val animController: AnimationPlaybackController,
    private val isServer: Boolean,
) {
    private val logger: Logger = LoggerFactory.getLogger(GraphAnimationController::class.java)

    private fun logPlayerAnimGraphStage(
        graph: ParallelGraphInstance,
        stage: String,
        durationNanos: Long,
        detail: String = ""
    ) {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) return
        // Only stages that took at least 50 ms are reported.
        if (durationNanos < 50_000_000L) return
        val player = getAnimatable().getAnimatable() as? Player ?: return
        logger.info(
            "[PlayerAnimGraphDiag] side={} entity={} stage={} duration={}ms graph={} frame={} gameTick={} detail={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            "${player.type.descriptionId}#${player.id}",
            stage,
            durationNanos / 1_000_000L,
            graph.definition.id,
            animController.ikSamplingDebugFrameIndex,
            player.level().gameTime,
            detail,
        )
    }

    private fun logPostWarmupFrame(
        graph: ParallelGraphInstance,
        frameIndex: Int,
        durationNanos: Long,
        rigPassEnabled: Boolean,
        stages: Map<String, Long>,
        reason: String
    ) {
        val player = getAnimatable().getAnimatable() as? Player ?: return
        // Stages are listed slowest first in whole milliseconds, for example "ik=12ms|pose=3ms";
        // an empty map prints "-".
        val stageSummary = stages.entries
            .sortedByDescending { it.value }
            .joinToString("|") { "${it.key}=${it.value / 1_000_000L}ms" }
            .ifBlank { "-" }
        logger.info(
            "[PlayerAnimPostWarmupDiag] side={} entity={} graph={} frameIndex={}/{} total={}ms rigPass={} frame={} gameTick={} reason={} stages={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            "${player.type.descriptionId}#${player.id}",
            graph.definition.id,
            frameIndex,
            5,
            durationNanos / 1_000_000L,
            rigPassEnabled,
            animController.ikSamplingDebugFrameIndex,
            player.level().gameTime,
            reason.ifBlank { "-" },
            stageSummary,
        )
    }

    private inline fun <T> measureBridgeStage(
        graph: ParallelGraphInstance,
        stageName: String,
        block: () -> T
    ): T {
        val startNanos = System.nanoTime()
        // The finally block runs on success and on exceptions alike, so a stage that throws still
        // reports its duration to the hook, the stage log and the stall diagnostics before the
        // exception reaches the caller.
        return try {
            block()
        } finally {
            val durationNanos = System.nanoTime() - startNanos
            // A failing debug hook is logged at debug level and swallowed, so it cannot replace an
            // exception from block() or stop the stage logging after it.
            try {
                graph.debugHook?.onBridgeStageEnd(graph, stageName, durationNanos)
            } catch (e: Exception) {
                logger.debug("DebugHook.onBridgeStageEnd failed for stage: $stageName", e)
            }
            logPlayerAnimGraphStage(graph, "bridge.$stageName", durationNanos)
            // Stall diagnostics are recorded only off the server, and only for the local player;
            // other entities pass null.
            if (!isServer) {
                PlayerAnimationStallDiagnostics.recordDurationLocalPlayer(
                    (getAnimatable().getAnimatable() as? Player)?.takeIf { it.isLocalPlayer },
                    graph.definition.id,
                    "controller.bridge.$stageName",
                    durationNanos,
                ) { "frame=${animController.ikSamplingDebugFrameIndex}" }
            }
        }
    }

    private fun createPrePoseGraphContext(
        definition: ParallelGraphDefinition,
        isTeleporting: Boolean,
        rigPassEnabled: Boolean,
        executionPhase: GraphExecutionPhase = GraphExecutionPhase.POST_IK,
    ): GraphContext {
        val baseContext = createGraphContext(definition, isTeleporting)
        // With the rig pass on, the IK environment is cleared to null for this phase; otherwise
        // the base context is copied with only the execution phase changed.
        return if (rigPassEnabled) {
            baseContext.withIkEnv(null, executionPhase)
        } else {
            baseContext.copyWith(executionPhase = executionPhase)
        }
    }

    /**
     * Keeps only hooks that can observe the pre-pose pass. A composite is filtered down: no match
     * gives null, one match is returned bare, and several are wrapped in a new CompositeDebugHook.
     */
    private fun retainPrePoseObservableDebugHook(hook: DebugHook?): DebugHook? {
        if (hook == null) return null
        if (hook is PrePoseObservableDebugHook) return hook
        return when (hook) {
            is CompositeDebugHook -> hook.hooks
                .filterIsInstance<PrePoseObservableDebugHook>()
                .let { candidates ->
                    when (candidates.size) {
                        0 -> null
                        1 -> candidates.first()
                        else -> CompositeDebugHook(candidates)
                    }
                }
            else -> null
        }
    }

    private fun logStairRearFinalPoseFootTrace(
        graph: ParallelGraphInstance,
        context: GraphContext,
        finalPose: PoseData,
    ) {
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) return
        val rearLockActive = readGraphBoolean(graph, false, "spark.stair_path.rear_lock_active")
        // Non-finite alpha values (NaN or infinity) fall back to 0.0, and finite ones are clamped
        // to 0..1, so 1.7 becomes 1.0.
        val rearRecoveryAlphaRaw = readGraphDouble(
            graph,
            0.0,
            "spark.stair_path.rear_recovery_ik_alpha",
        ).takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.0
        val rearRecoverySide = normalizeSideValue(
            readGraphString(
                graph,
                "",
                "spark.stair_path.rear_recovery_side",
            )
        )
        // A recovery target is used only while the recovery alpha is above 1e-3. Below that it
        // reads as null, and the trace returns unless a rear lock is active.
        val rearRecoveryTarget = readGraphVec3(
            graph,
            "spark.stair_path.rear_recovery_target",
        )?.takeIf { rearRecoveryAlphaRaw > 1.0e-3 }
        // An active rear lock takes precedence over the recovery side. If the chosen side does not
        // normalize to a value, nothing is logged.
        val rearSide = if (rearLockActive) {
            normalizeSideValue(
                readGraphString(
                    graph,
                    "",
                    "spark.stair_path.rear_lock_side",
                )
            )
        } else {
            rearRecoverySide
        } ?: return
        val targetWorld = when {
            rearLockActive -> {
                readGraphVec3(
                    graph,
                    "spark.leg_ik.$rearSide.force_lock_world_target",
                )
            }

            // A recovery target counts only when it was recorded for the same side as the current
            // rear side.
            rearRecoveryTarget != null && rearRecoverySide == rearSide -> rearRecoveryTarget
            else -> null
        } ?: return
        val targetSource = when {
            rearLockActive -> "force_lock"
            else -> "rear_recovery"
        }
        // A blank IK foot bone name falls back to the default bone name for that side. Any side
        // other than "left" or "right" ends the trace.
        val footBoneName = when (rearSide) {
            "left" -> animController.leftFootBoneNameForIk.ifBlank { "leftFoot" }
            "right" -> animController.rightFootBoneNameForIk.ifBlank { "rightFoot" }
            else -> return
        }
        val chainBoneNames = when (rearSide) {
            "left" -> listOf("leftLeg", "leftForeLeg", footBoneName)
            "right" -> listOf("rightLeg", "rightForeLeg", footBoneName)
            else -> return
        }
        val finalFootWorld = resolveFinalPoseBoneWorld(context, finalPose, footBoneName) ?: return
        val finalChainWorld = resolveFinalPoseChainWorld(context, finalPose, chainBoneNames)
        // Measures how far the final chain points stray from the straight line running from the
        // chain's first point to the target. NaN stands for a chain that could not be resolved.
        val chainLineError = finalChainWorld?.let { points ->
            maxDistanceFromLine(points, points.firstOrNull(), targetWorld)
        } ?: Double.NaN
        val errorVector = targetWorld.subtract(finalFootWorld)
        val errorDistance = errorVector.length()
        // Error in the XZ plane only. A foot 0.3 above and 0.4 beside its target has
        // errorHorizontal 0.4 and error 0.5.
        val errorHorizontal = sqrt(
            ((targetWorld.x - finalFootWorld.x) * (targetWorld.x - finalFootWorld.x)) +
                ((targetWorld.z - finalFootWorld.z) * (targetWorld.z - finalFootWorld.z))
        )
        val frameIndex = animController.ikSamplingDebugFrameIndex
        // Logs every frame while the foot misses its target by more than 0.01 world units;
        // otherwise it logs only every fifth frame (frameIndex 10 logs, 11 does not), which keeps
        // the trace from flooding the log.
        val shouldLog = errorDistance > 1.0e-2 || frameIndex % 5L == 0L
        if (!shouldLog) return
        val entity = getAnimatable().getAnimatable() as? Entity
        val level = entity?.level()
        logger.info(
            "[StairRearFinalPoseFootTrace] endpoint={} entityId={} tick={} frame={} graph={} rearSide={} mode={} targetSource={} takeoverActive={} takeoverProgress={} holdActive={} recoveryAlpha={} targetWorld={} finalFootWorld={} error={} errorY={} errorHorizontal={} footBone={} finalChainWorld={} chainLineError={} poseSpace={} componentTranslation={} meshOffsetY={}",
            when {
                level?.isClientSide == true -> "CLIENT"
                level != null -> "SERVER"
                else -> "UNKNOWN"
            },
            entity?.id ?: -1,
            level?.gameTime ?: (animController.ikSamplingDebugLastGameTime ?: Long.MIN_VALUE),
            frameIndex,
            graph.definition.id,
            rearSide,
            readGraphString(graph, "null", "spark.stair_path.rear_lock_mode"),
            targetSource,
            readGraphBoolean(graph, false, "spark.stair_path.takeover.active"),
            String.format(
                Locale.ROOT,
                "%.4f",
                readGraphDouble(graph, Double.NaN, "spark.stair_path.takeover.progress")
            ),
            readGraphBoolean(graph, false, "spark.stair_path.hold.active"),
            String.format(Locale.ROOT, "%.4f", rearRecoveryAlphaRaw),
            targetWorld,
            finalFootWorld,
            String.format(Locale.ROOT, "%.6f", errorDistance),
            String.format(Locale.ROOT, "%.6f", kotlin.math.abs(errorVector.y)),
            String.format(Locale.ROOT, "%.6f", errorHorizontal),
            footBoneName,
            finalChainWorld,
            String.format(Locale.ROOT, "%.6f", chainLineError),
            finalPose.space,
            formatDebugVec3(context.componentTranslation),
            String.format(Locale.ROOT, "%.6f", animController.meshTranslationOffset.y),
        )
    }

    private fun resolveFinalPoseBoneWorld(
        context: GraphContext,
        finalPose: PoseData,
        boneName: String,
    ): Vec3? {
        val model: ModelInstance = context.modelController.model ?: return null
        val origin: ModelOrigin = model.origin ?: return null
        // A fresh map is passed on each call, so no transforms are cached between calls. A missing
        // model, origin or bone transform yields null.
        val transform = IkSpaceSolver.computeGlobalTransform(
            finalPose,
            boneName,
            origin,
            mutableMapOf(),
        )
        val componentPosition = transform?.pivotPosition ?: return null
        return graphComponentToWorld(context, componentPosition)
    }
}
