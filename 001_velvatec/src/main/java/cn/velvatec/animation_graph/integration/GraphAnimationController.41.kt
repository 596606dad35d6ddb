package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.debug.RootMotionDiagnostics
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.InputSnapshot
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.player.ClientPlayerInputSnapshot
import cn.velvatec.animation_graph.player.PlayerClientRuntimeAccess
import cn.velvatec.animation_graph.player.PlayerInputSyncPayload
import cn.velvatec.animation_graph.player.PredictIkResolvedServerInput
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.abs

open class GraphAnimationController(
    private val animController: AnimationPlaybackController
) {

    private val logger: Logger = LoggerFactory.getLogger(GraphAnimationController::class.java)

    @Volatile
    private var stairBodyLeanTargetPitchDeg = 0.0
    @Volatile
    private var stairHeadDescentTargetPitchDeg = 0.0
    @Volatile
    private var stairBodyLeanDescentRecoveryBlend: Float? = null
    @Volatile
    private var lastStairBodyLeanLogKey: String? = null
    /**
     * These two fields are not volatile, unlike the stair fields. Concurrent callers can race on
     * the throttle state.
     */
    private var lastRootMotionScaleTraceKey: String? = null
    private var lastRootMotionScaleTraceTick = Long.MIN_VALUE

    companion object {
        private fun shouldLogAnimationRequestParameter(name: String): Boolean {
            return ANIMATION_REQUEST_DIAGNOSTIC_PARAMS.contains(name)
        }
    }

    private fun logStairBodyLeanIfChanged(pitch: Double, headPitch: Double) {
        // Non-finite targets are treated as 0, so NaN never reaches the key and never forces a new
        // log line each frame.
        val target = stairBodyLeanTargetPitchDeg.takeIf { it.isFinite() } ?: 0.0
        val headTarget = stairHeadDescentTargetPitchDeg.takeIf { it.isFinite() } ?: 0.0
        val descentRecoveryBlend = stairBodyLeanDescentRecoveryBlend
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
        // 按分桶后的数值去重，避免每帧重复输出
        val pitchBucket = (pitch * 10.0).toInt()
        val targetBucket = (target * 10.0).toInt()
        val headPitchBucket = (headPitch * 10.0).toInt()
        val headTargetBucket = (headTarget * 10.0).toInt()
        // A null blend maps to bucket -100, which no clamped 0..1 value can reach. Null therefore
        // always differs from a real blend in the key.
        val blendBucket = ((descentRecoveryBlend ?: -1f) * 100f).toInt()
        val key = "$pitchBucket|$targetBucket|$headPitchBucket|$headTargetBucket|$blendBucket"
        if (key == lastStairBodyLeanLogKey) {
            return
        }
        lastStairBodyLeanLogKey = key
        logger.debug(
            "[StairBodyLean] tick={} frame={} pitchDeg={} targetDeg={} headPitchDeg={} headTargetDeg={} descentRecoveryBlend={}",
            currentPredictIkGameTime(),
            animController.ikSamplingDebugFrameIndex,
            formatDebugScalar(pitch),
            formatDebugScalar(target),
            formatDebugScalar(headPitch),
            formatDebugScalar(headTarget),
            formatDebugScalar(descentRecoveryBlend?.toDouble())
        )
    }

    private fun logRootMotionScaleTraceIfNeeded(
        graph: ParallelGraphInstance,
        finalPose: PoseData,
        targetPose: Map<String, AnimationPlaybackKeyData>,
        rootMotion: RootMotionData?,
        config: RootMotionConfig
    ) {
        if (!RootMotionDiagnostics.issueTraceEnabled()) {
            return
        }
        // Tracing needs a level for the game time and the side, so animatables that are not
        // entities are skipped.
        val entity = animatable.animatable as? Entity ?: return
        val watchedBones = listOf("root", "motion_root", "rootMotion", "body", "waist")
        val poseScales = watchedBones.mapNotNull { bone ->
            finalPose.getBoneTransform(bone)
                ?.takeIf { scaleAbnormal(it) }
                ?.let { "$bone=${formatScale(it)}" }
        }
        val targetScales = watchedBones.mapNotNull { bone ->
            targetPose[bone]
                ?.takeIf { scaleAbnormal(it) }
                ?.let { "$bone=${formatScale(it)}" }
        }
        val rootMotionScale = rootMotion?.scale ?: 1f
        // Root motion without data counts as scale 1, so a missing RootMotionData never triggers
        // the trace on its own.
        val rootMotionScaleAbnormal = abs(rootMotionScale - 1f) > 0.0001f
        // Nothing is logged unless some scale differs from identity. A frame with every watched
        // bone at scale 1 produces no output.
        if (!rootMotionScaleAbnormal && poseScales.isEmpty() && targetScales.isEmpty()) {
            return
        }
        val tick = entity.level().gameTime
        val key = listOf(
            entity.id,
            graph.definition.id,
            formatDebugScalar(rootMotionScale.toDouble()),
            poseScales.joinToString(","),
            targetScales.joinToString(","),
            config.enabled,
            config.axisMask,
            config.vanillaMovementRetention
        ).joinToString("|")
        // 相同内容 20 tick 内不重复输出；内容变化时也只在整 20 tick 处输出
        if (key == lastRootMotionScaleTraceKey && tick - lastRootMotionScaleTraceTick < 20L) {
            return
        }
        // Throttles output even when the key changed. A new key inside the 20-tick window is only
        // logged on a tick divisible by 20. Example: the last log was at tick 105 and a change
        // arrives at 110; it waits until tick 120.
        if (tick - lastRootMotionScaleTraceTick < 20L && tick % 20L != 0L) {
            return
        }
        lastRootMotionScaleTraceKey = key
        lastRootMotionScaleTraceTick = tick
        logger.info(
            "[RootMotionScaleTrace] side={} entity={} tick={} graph={} rmScale={} rmTranslation={} rmConfigEnabled={} axisMask={} retention={} finalPoseScales={} targetPoseScales={}",
            if (entity.level().isClientSide) "CLIENT" else "SERVER",
            entity.id,
            tick,
            graph.definition.id,
            formatDebugScalar(rootMotionScale.toDouble()),
            formatDebugVec3(rootMotion?.translation),
            config.enabled,
            config.axisMask,
            config.vanillaMovementRetention,
            poseScales.joinToString(",").ifBlank { "-" },
            targetScales.joinToString(",").ifBlank { "-" }
        )
    }

    /**
     * The tolerance is 0.001 per axis on bone scales. This is looser than the 0.0001 used for the
     * root motion scale.
     */
    private fun scaleAbnormal(transform: AnimationPlaybackKeyData): Boolean {
        return abs(transform.scale.x - 1.0) > 0.001 ||
            abs(transform.scale.y - 1.0) > 0.001 ||
            abs(transform.scale.z - 1.0) > 0.001
    }

    private fun formatScale(transform: AnimationPlaybackKeyData): String {
        return "(" + formatDebugScalar(transform.scale.x) + "," +
            formatDebugScalar(transform.scale.y) + "," +
            formatDebugScalar(transform.scale.z) + ")"
    }

    /**
     * Input source priority: client-side runtime input first, then synced server input, then a
     * fallback with zero axes. Non-players get InputSnapshot.EMPTY.
     */
    private fun buildInputSnapshot(entity: Entity): InputSnapshot {
        val player = entity as? Player ?: return InputSnapshot.EMPTY
        if (player.level().isClientSide) {
            val resolvedInput: ClientPlayerInputSnapshot? = PlayerClientRuntimeAccess.readInput(player)
            if (resolvedInput != null) {
                val forwardAxis = resolvedInput.forwardImpulse
                val inputSource = resolvedInput.source
                traceMeshRecovery("controller_input_snapshot") {
                    "source=" + inputSource +
                        " forward=" + formatDebugScalar(forwardAxis.toDouble()) +
                        " rawForward=" + formatDebugScalar(resolvedInput.forwardImpulse.toDouble()) +
                        " left=" + formatDebugScalar(resolvedInput.leftImpulse.toDouble()) +
                        " jump=" + resolvedInput.jumping +
                        " sprint=" + player.isSprinting
                }
                return InputSnapshot(
                    forwardAxis,
                    resolvedInput.leftImpulse,
                    resolvedInput.up || forwardAxis > 0.0001f,
                    resolvedInput.down,
                    resolvedInput.left,
                    resolvedInput.right,
                    resolvedInput.jumping,
                    resolvedInput.shiftKeyDown,
                    player.isSprinting
                )
            }
        }
        val serverInput: PredictIkResolvedServerInput? = PlayerInputSyncPayload.resolveServerInput(player)
        if (serverInput != null) {
            val forward = serverInput.forwardImpulse
            val left = serverInput.leftImpulse
            val sprinting = serverInput.isSprinting
            // Impulses within ±0.0001 count as no direction. For example, forward 0.00005 sets
            // neither up nor down.
            val threshold = 0.0001f
            traceMeshRecovery("controller_input_snapshot") {
                "source=" + serverInput.source +
                    " forward=" + formatDebugScalar(forward.toDouble()) +
                    " left=" + formatDebugScalar(left.toDouble()) +
                    " jump=false sprint=" + sprinting
            }
            return InputSnapshot(
                forward,
                left,
                forward > threshold,
                forward < -threshold,
                left > threshold,
                left < -threshold,
                false,
                player.isCrouching,
                sprinting
            )
        }
        traceMeshRecovery("controller_input_snapshot") {
            "source=fallback forward=0.0000 left=0.0000 jump=false sprint=" + player.isSprinting
        }
        val sprinting = player.isSprinting
        val crouching = player.isCrouching
        // The fallback keeps only the sprint and crouch state read from the player; all movement
        // axes and flags are off.
        return InputSnapshot(0f, 0f, false, false, false, false, false, crouching, sprinting)
    }

    /**
     * On the server this prefers the current server input over the value resolveServerInput
     * returns. When the current input is missing, it falls back to the normal snapshot path.
     * Clients always use the normal path.
     */
    private fun buildStairHoldInputSnapshot(entity: Entity): InputSnapshot {
        val player = entity as? Player ?: return InputSnapshot.EMPTY
        if (player.level().isClientSide) {
            return buildInputSnapshot(entity)
        }
        val currentServerInput: PredictIkResolvedServerInput =
            PlayerInputSyncPayload.resolveCurrentServerInput(player) ?: return buildInputSnapshot(entity)
        val forward = currentServerInput.forwardImpulse
        val left = currentServerInput.leftImpulse
        val threshold = 0.0001f
        traceMeshRecovery("controller_stair_hold_input_snapshot") {
            "source=" + currentServerInput.source +
                " forward=" + formatDebugScalar(forward.toDouble()) +
                " left=" + formatDebugScalar(left.toDouble()) +
                " sprint=" + currentServerInput.isSprinting
        }
        // The direction flags are derived the same way as in buildInputSnapshot's server branch,
        // with jumping forced to false.
        return InputSnapshot(
            forward,
            left,
            forward > threshold,
            forward < -threshold,
            left > threshold,
            left < -threshold,
            false,
            player.isCrouching,
            currentServerInput.isSprinting
        )
    }
}
