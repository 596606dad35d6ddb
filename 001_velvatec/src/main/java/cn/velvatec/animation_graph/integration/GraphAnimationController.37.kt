package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import java.util.Locale
import kotlin.math.sqrt
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

open class GraphAnimationController(
    private val isServer: Boolean,
    private val logger: org.slf4j.Logger,
) {
    private var stepTargetPhasePlayRateLast: Float = 1.0f
    private var stepTargetPhasePlayRateLastReason: String = "init"

    private fun resolvePredictIkPreStartAlignTarget(
        graph: ParallelGraphInstance,
        living: LivingEntity,
        detectionDistance: Double,
        pathStartDistance: Double,
    ): PredictIkPreStartAlignTarget? {
        // A detection window no wider than the path start distance cannot hold any target, because
        // every candidate must satisfy pathStartDistance < distance <= detectionDistance. The
        // 0.0001 slack keeps the bounds consistent with the checks below.
        if (detectionDistance <= pathStartDistance + 0.0001) {
            return null
        }
        val currentPos = living.position()
        val genericTargetGround = readGraphVec3(
            graph,
            "spark.stair_probe.prealign.target_ground",
            "spark.stair_probe.target_ground",
            "spark.stair_path.end_ground",
        )
        val genericStairsDetected = readGraphBoolean(
            graph,
            false,
            "spark.stair_probe.prealign.stairs_detected",
            "spark.stair_probe.stairs_detected",
        )
        // The stair probe wins over step targets whenever it finds a target at least 0.08 above
        // the entity inside the window. Only when it does not do the per-side step targets get
        // considered.
        if (genericStairsDetected && genericTargetGround != null) {
            val delta = genericTargetGround.subtract(currentPos)
            val horizontalDistance = sqrt(delta.x * delta.x + delta.z * delta.z)
            val groundDelta = genericTargetGround.y - currentPos.y
            if (horizontalDistance.isFinite() &&
                groundDelta.isFinite() &&
                groundDelta >= 0.08 &&
                horizontalDistance > pathStartDistance + 0.0001 &&
                horizontalDistance <= detectionDistance + 0.0001
            ) {
                return PredictIkPreStartAlignTarget(
                    "stair",
                    genericTargetGround,
                    currentPos,
                    horizontalDistance,
                    groundDelta,
                    "stair_probe",
                )
            }
        }

        // Otherwise take the nearest step target among the sides the stair probe is not handling.
        return listOf("left", "right")
            .asSequence()
            .filterNot { side ->
                val stairActive = readGraphBoolean(graph, false, "spark.stair_probe.$side.active")
                stairActive
            }
            .mapNotNull { side ->
                val hasStep = readGraphBoolean(
                    graph,
                    false,
                    "spark.step_preplant.$side.has_step",
                )
                if (!hasStep) return@mapNotNull null
                val surfaceNormal = readGraphVec3(
                    graph,
                    "spark.step_preplant.$side.surface_normal",
                ) ?: Vec3.ZERO
                val horizontalNormalLengthSq = surfaceNormal.x * surfaceNormal.x + surfaceNormal.z * surfaceNormal.z
                // A nearly vertical normal has no usable horizontal direction to measure forward
                // distance along, so that side is dropped. A missing normal falls back to
                // Vec3.ZERO and is dropped here as well.
                if (horizontalNormalLengthSq < PredictIkParams.STEP_PREALIGN_NORMAL_HORIZONTAL_MIN) {
                    return@mapNotNull null
                }
                // Horizontal tangent of the surface normal, rotated 90 degrees in the XZ plane:
                // (x, z) -> (z, -x). Projecting a position onto it gives a signed distance along
                // that axis.
                val forwardX = surfaceNormal.z
                val forwardZ = -surfaceNormal.x
                val forwardDistance = forwardX * currentPos.x + forwardZ * currentPos.z
                val targetPoint = readGraphVec3(
                    graph,
                    "spark.step_preplant.$side.target",
                    "spark.step_preplant.$side.point",
                ) ?: return@mapNotNull null
                if (!targetPoint.x.isFinite() || !targetPoint.z.isFinite()) {
                    return@mapNotNull null
                }
                val forwardTargetDistance = forwardX * targetPoint.x + forwardZ * targetPoint.z
                // Remaining distance is the entity's projection minus the target's projection.
                // Example: forward (0, -1), entity z = 5, target z = 2 gives -5 - -2 = -3, which
                // fails the pathStartDistance check, so the axis sign decides which side of the
                // target counts as ahead.
                val remainingForwardDistance = forwardDistance - forwardTargetDistance
                val groundDelta = targetPoint.y - currentPos.y
                if (!remainingForwardDistance.isFinite() ||
                    !groundDelta.isFinite() ||
                    groundDelta < PredictIkParams.STEP_PREALIGN_GROUND_DELTA_MIN ||
                    remainingForwardDistance <= pathStartDistance + 0.0001 ||
                    remainingForwardDistance > detectionDistance + 0.0001
                ) {
                    return@mapNotNull null
                }
                PredictIkPreStartAlignTarget(
                    "step",
                    targetPoint,
                    currentPos,
                    remainingForwardDistance,
                    groundDelta,
                    "step_preplant",
                )
            }
            .minByOrNull { it.remainingForwardDistance }
    }

    private fun applyStepTargetPhasePlayRate(
        playRate: Float,
        reason: String,
        details: String? = null,
    ) {
        // Non-finite rates fall back to 1.0. Finite rates are clamped to at least 0.001, so the
        // graph never receives zero or a negative play rate.
        val resolved = playRate.takeIf { it.isFinite() }?.coerceAtLeast(0.001f) ?: 1.0f
        setGraphParameter("step_target_phase_play_rate", resolved)
        // Logging happens only when the rate moves by more than 0.001 or the reason changes, which
        // keeps the per-frame trace quiet while the value holds steady.
        val changed = kotlin.math.abs(resolved - stepTargetPhasePlayRateLast) > 0.001f ||
            reason != stepTargetPhasePlayRateLastReason
        if (changed &&
            DbeRuntimeDiagnostics.stepTargetTraceEnabled() &&
            logger.isDebugEnabled
        ) {
            val side = if (isServer) "SERVER" else "CLIENT"
            logger.debug(
                "[StepTargetPhase] side={} playRate={} reason={} details={}",
                side,
                String.format(Locale.ROOT, "%.3f", resolved),
                reason,
                details ?: "n/a",
            )
        }
        // The last value and reason are always recorded, even when tracing is off, so change
        // detection stays correct once tracing is enabled later.
        stepTargetPhasePlayRateLast = resolved
        stepTargetPhasePlayRateLastReason = reason
    }

    private fun applyStepTargetPhaseRootMotionScale(scale: Float) {
        // Unlike the play rate, a scale of zero or below is replaced by 1.0 instead of being
        // clamped.
        val resolved = scale.takeIf { it.isFinite() && it > 0.0f } ?: 1.0f
        setGraphParameter(
            "step_target_phase_root_motion_scale",
            resolved,
        )
    }

    /**
     * Every key is written on each call. Omitted or non-finite arguments are written as null, so a
     * call with only active = false clears all of the previous prealign state.
     */
    private fun publishPredictIkPrealignState(
        active: Boolean,
        side: String? = null,
        reason: String? = null,
        playRate: Float? = null,
        rootMotionScale: Float? = null,
        startGround: Vec3? = null,
        entityStartGround: Vec3? = null,
        entryGround: Vec3? = null,
        targetGround: Vec3? = null,
        remainingDistance: Double? = null,
        lockFoot: String? = null,
        lockRemainingSec: Double? = null,
        lockInitialSec: Double? = null,
        resolvedArrivalSec: Double? = null,
        arrivalErrorSec: Double? = null,
    ) {
        writeSharedGraphParameter("spark.predict_ik.prealign.active", active)
        writeSharedGraphParameter("spark.predict_ik.prealign.side", side)
        writeSharedGraphParameter("spark.predict_ik.prealign.reason", reason)
        writeSharedGraphParameter(
            "spark.predict_ik.prealign.play_rate",
            playRate?.takeIf { it.isFinite() },
        )
        writeSharedGraphParameter(
            "spark.predict_ik.prealign.root_motion_scale",
            rootMotionScale?.takeIf { it.isFinite() },
        )
        writeSharedGraphParameter("spark.predict_ik.prealign.start_ground", startGround)
        writeSharedGraphParameter("spark.predict_ik.prealign.entity_start_ground", entityStartGround)
        writeSharedGraphParameter("spark.predict_ik.prealign.entry_ground", entryGround)
        writeSharedGraphParameter("spark.predict_ik.prealign.target_ground", targetGround)
        writeSharedGraphParameter(
            "spark.predict_ik.prealign.remaining_distance",
            remainingDistance?.takeIf { it.isFinite() }?.toFloat(),
        )
        writeSharedGraphParameter("spark.predict_ik.prealign.lock_foot", lockFoot)
        writeSharedGraphParameter(
            "spark.predict_ik.prealign.lock_remaining_sec",
            lockRemainingSec?.takeIf { it.isFinite() }?.toFloat(),
        )
        writeSharedGraphParameter(
            "spark.predict_ik.prealign.lock_initial_sec",
            lockInitialSec?.takeIf { it.isFinite() }?.toFloat(),
        )
        writeSharedGraphParameter(
            "spark.predict_ik.prealign.resolved_arrival_sec",
            resolvedArrivalSec?.takeIf { it.isFinite() }?.toFloat(),
        )
        writeSharedGraphParameter(
            "spark.predict_ik.prealign.arrival_error_sec",
            arrivalErrorSec?.takeIf { it.isFinite() }?.toFloat(),
        )
    }

}
