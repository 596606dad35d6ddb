package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.mesh_compensation.MeshCompensationSpring
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.integration.GraphAnimationController
import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil

class AnimationPlaybackController {
    @Volatile
    private var meshTranslationOffset: Vec3 = Vec3.ZERO

    private lateinit var meshCompLogger: Logger

    enum class MeshCompensationRestoreMode {
        LINEAR_TO_ZERO,
        SPRING_TO_ZERO,
        MC_GRAVITY_FALL
    }

    @Volatile
    private var meshCompensationActive: Boolean = false
    @Volatile
    private var meshCompensationHoldTicks: Int = 0
    @Volatile
    private var meshCompensationRestoreSpeed: Double = 0.0
    @Volatile
    private var meshCompensationMaxOffset: Double = 0.0
    @Volatile
    private var meshCompensationFollowSpeed: Double = 0.0
    @Volatile
    private var meshCompensationFollowSpeedOverride: Double? = null
    @Volatile
    private var meshCompensationSpringFreqHz: Double = 0.0
    @Volatile
    private var meshCompensationSpringDamping: Double = 0.0
    @Volatile
    private var meshCompensationTargetOffsetY: Double = 0.0
    @Volatile
    private var meshCompensationOffsetY: Double = 0.0
    private var meshCompensationOffsetVelY: Double = 0.0
    private var meshCompensationActiveElapsedSec: Double = 0.0
    private var meshCompensationWasActiveLastTick: Boolean = false
    private var meshCompensationRestoreDurationSec: Double = 0.0
    private var meshCompensationRestoreElapsedSec: Double = 0.0
    private var meshCompensationRestoreStartOffsetY: Double = 0.0
    @Volatile
    private var meshCompensationRestoreMode: MeshCompensationRestoreMode = MeshCompensationRestoreMode.LINEAR_TO_ZERO

    @Volatile
    private var meshTranslationOffsetPrev: Vec3 = Vec3.ZERO
    @Volatile
    private var meshTranslationOffsetRenderCurrent: Vec3 = Vec3.ZERO
    @Volatile
    private var visibleMeshWorldPositionLastActiveGameTick: Long = 0L
    @Volatile
    private var lastVisibleMeshWorldRenderInterpTick: Long = 0L

    private lateinit var mode: AnimationPlaybackMode
    private var graphAnimationController: GraphAnimationController? = null
    // Graph parameters set before a graph controller exists; applied in enableParallelGraph.
    private val deferredGraphParameters: LinkedHashMap<String, Any> = LinkedHashMap()

    private fun maybeLogVisibleMeshWorldPositionInterpolation(
        nowGameTime: Long,
        partialTicks: Double,
        fallbackBasePosition: Vec3,
        prev: Vec3,
        cur: Vec3,
        interpolated: Vec3
    ) {
        if (!meshCompLogger.isInfoEnabled) {
            return
        }

        // Log only while compensation is in effect or was active within the last few ticks.
        val activeOrVisible = meshCompensationActive ||
            abs(meshCompensationTargetOffsetY) > 0.0001 ||
            abs(meshCompensationOffsetY) > 0.0001 ||
            abs(cur.y - prev.y) > 0.0001 ||
            (visibleMeshWorldPositionLastActiveGameTick != Long.MIN_VALUE &&
                nowGameTime - visibleMeshWorldPositionLastActiveGameTick in 0L..2L)
        if (!activeOrVisible) {
            return
        }

        // Logs at most once per game tick, although this can be called every rendered frame.
        if (lastVisibleMeshWorldRenderInterpTick == nowGameTime) {
            return
        }
        lastVisibleMeshWorldRenderInterpTick = nowGameTime
        meshCompLogger.info(
            "[VisibleMesh-RenderInterp] tick={} partial={} baseY={} prevY={} curY={} interpY={} offsetPrevY={} offsetCurY={} active={} target={} current={}",
            nowGameTime,
            String.format(Locale.ROOT, "%.3f", partialTicks),
            String.format(Locale.ROOT, "%.4f", fallbackBasePosition.y),
            String.format(Locale.ROOT, "%.4f", prev.y),
            String.format(Locale.ROOT, "%.4f", cur.y),
            String.format(Locale.ROOT, "%.4f", interpolated.y),
            String.format(Locale.ROOT, "%.4f", meshTranslationOffsetPrev.y),
            String.format(Locale.ROOT, "%.4f", meshTranslationOffsetRenderCurrent.y),
            meshCompensationActive,
            String.format(Locale.ROOT, "%.4f", meshCompensationTargetOffsetY),
            String.format(Locale.ROOT, "%.4f", meshCompensationOffsetY)
        )
    }

    /**
     * Mirrors the compensation offset into the mesh translation offset, snapping tiny values to zero.
     */
    private fun syncMeshTranslationOffsetFromCompensation(offsetY: Double) {
        meshTranslationOffset = if (abs(offsetY) <= 1.0e-6) {
            Vec3.ZERO
        } else {
            Vec3(0.0, offsetY, 0.0)
        }
    }

    private fun advanceMeshCompensation(deltaTimeSeconds: Double) {
        // Zero, negative or non-finite steps are ignored so that none of the integrators divide by
        // or multiply with a bad dt.
        if (!deltaTimeSeconds.isFinite() || deltaTimeSeconds <= 0.0) {
            return
        }

        val dt = deltaTimeSeconds
        val maxOffset = meshCompensationMaxOffset.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
        // A zero or invalid max offset disables motion. The current offset is cleared only when
        // nothing is active or holding, so a hold is never cut short.
        if (maxOffset <= 1.0e-6) {
            meshCompensationOffsetVelY = 0.0
            if (!meshCompensationActive && meshCompensationHoldTicks <= 0) {
                meshCompensationTargetOffsetY = 0.0
                setMeshCompensationOffsetY(0.0)
            }
            return
        }

        if (meshCompensationActive) {
            // The rising edge into active resets the elapsed timers and the restore start offset
            // so that no stale restore state carries over.
            if (!meshCompensationWasActiveLastTick) {
                meshCompensationActiveElapsedSec = 0.0
                meshCompensationRestoreElapsedSec = 0.0
                meshCompensationRestoreStartOffsetY = 0.0
            }
            meshCompensationWasActiveLastTick = true
            meshCompensationActiveElapsedSec += dt
            val targetOffset = meshCompensationTargetOffsetY
                .takeIf { it.isFinite() }
                ?.coerceIn(-maxOffset, 0.0)
                ?: 0.0
            val followSpeed =
                meshCompensationFollowSpeedOverride ?: meshCompensationFollowSpeed
            // A non-finite follow speed gives alpha 1, which jumps straight to the target. For
            // example, speed 10 at dt 0.05 gives alpha 0.5, halving the gap each tick.
            val followAlpha = (followSpeed.takeIf { it.isFinite() }?.coerceAtLeast(0.0)?.times(dt) ?: 1.0)
                .coerceIn(0.0, 1.0)
            val smoothed = Mth.lerp(followAlpha, meshCompensationOffsetY, targetOffset)
            setMeshCompensationOffsetY(
                if (abs(smoothed) <= 0.0001) 0.0 else smoothed
            )
            meshCompensationOffsetVelY = 0.0
            maybeLogMeshCompPhysicsSample()
            return
        } else if (meshCompensationWasActiveLastTick) {
            meshCompensationWasActiveLastTick = false
            // Entering restore captures the starting offset and the timed duration, with a floor
            // of 0.05 s so the linear restore never divides by a near-zero length.
            meshCompensationRestoreDurationSec = meshRecoveryForwardPushSmoothDurationSec().coerceAtLeast(0.05)
            meshCompensationRestoreElapsedSec = 0.0
            meshCompensationRestoreStartOffsetY = meshCompensationOffsetY
            meshCompensationActiveElapsedSec = 0.0
        }

        // Hold ticks freeze the offset in place for that many ticks before any restore begins. The
        // target is set to the current offset so that gravity mode does not move it afterwards.
        if (meshCompensationHoldTicks > 0) {
            meshCompensationHoldTicks = (meshCompensationHoldTicks - 1).coerceAtLeast(0)
            meshCompensationTargetOffsetY = meshCompensationOffsetY
            setMeshCompensationOffsetY(meshCompensationOffsetY.coerceIn(-maxOffset, 0.0))
            meshCompensationOffsetVelY = 0.0
            maybeLogMeshCompPhysicsSample()
            return
        }

        // Restore is paused the same way while shouldPauseMeshCompensationRestoreForInputWait()
        // returns true.
        if (shouldPauseMeshCompensationRestoreForInputWait()) {
            meshCompensationTargetOffsetY = meshCompensationOffsetY
            setMeshCompensationOffsetY(meshCompensationOffsetY.coerceIn(-maxOffset, 0.0))
            meshCompensationOffsetVelY = 0.0
            maybeLogMeshCompPhysicsSample()
            return
        }

        val currentOffset = meshCompensationOffsetY
        if (abs(currentOffset) <= 1.0e-6 &&
            abs(meshCompensationOffsetVelY) <= 1.0e-6
        ) {
            setMeshCompensationOffsetY(0.0)
            meshCompensationOffsetVelY = 0.0
            return
        }

        // Offsets are kept in [-maxOffset, 0]: compensation only lowers the mesh, and every
        // restore mode moves the offset back up toward zero or toward the target.
        when (meshCompensationRestoreMode) {
            MeshCompensationRestoreMode.LINEAR_TO_ZERO -> {
                val restoreDuration = meshCompensationRestoreDurationSec
                    .takeIf { it.isFinite() && it > 1.0e-6 }
                // Counts the remaining whole steps of the timed restore, never less than 1. For
                // example, a 0.25 s duration with 0.1 s elapsed and dt 0.05 gives ceil(0.15 /
                // 0.05) = 3. It stays null when no usable duration exists.
                val syncRestoreTicksRemaining = restoreDuration?.let { duration ->
                    ceil((duration - meshCompensationRestoreElapsedSec).coerceAtLeast(0.0) / dt)
                        .toInt()
                        .coerceAtLeast(1)
                }
                // A timed restore needs both a usable duration and a nonzero start offset.
                // Otherwise the offset rises at meshCompensationRestoreSpeed per second and is
                // capped at 0.
                val restored = if (restoreDuration != null &&
                    abs(meshCompensationRestoreStartOffsetY) > 1.0e-6
                ) {
                    meshCompensationRestoreElapsedSec =
                        (meshCompensationRestoreElapsedSec + dt).coerceAtMost(restoreDuration)
                    val alpha = (meshCompensationRestoreElapsedSec / restoreDuration).coerceIn(0.0, 1.0)
                    // Interpolates linearly from the offset captured when compensation ended. For
                    // example, a start of -0.4 at alpha 0.5 gives -0.2, whatever the current
                    // offset is.
                    Mth.lerp(alpha, meshCompensationRestoreStartOffsetY, 0.0)
                } else {
                    val restorePerTick = meshCompensationRestoreSpeed
                        .takeIf { it.isFinite() }
                        ?.coerceAtLeast(0.0)
                        ?.times(dt)
                        ?: 0.0
                    if (restorePerTick <= 1.0e-9) {
                        currentOffset
                    } else {
                        (currentOffset + restorePerTick).coerceAtMost(0.0)
                    }
                }
                // The foot-lock constraint may override the computed step. It receives the
                // remaining step count so it can pace itself against the timed restore.
                val constrained =
                    graphAnimationController?.constrainMeshCompensationRestoreOffsetForFootLock(
                        currentOffset,
                        restored,
                        dt,
                        syncRestoreTicksRemaining
                    ) ?: restored
                // Values within 0.0001 below zero snap to 0, and so do positive values, so the
                // offset never ends up above the rest position.
                setMeshCompensationOffsetY(
                    if (constrained >= -0.0001) 0.0 else constrained
                )
                meshCompensationOffsetVelY = 0.0
                // Once the offset reaches zero, the restore state is cleared so that a later
                // restore starts from scratch.
                if (meshCompensationOffsetY == 0.0) {
                    meshCompensationRestoreDurationSec = 0.0
                    meshCompensationRestoreElapsedSec = 0.0
                    meshCompensationRestoreStartOffsetY = 0.0
                }
            }
            MeshCompensationRestoreMode.SPRING_TO_ZERO -> {
                val output = MeshCompensationSpring.step(
                    currentOffset,
                    meshCompensationOffsetVelY,
                    meshCompensationSpringFreqHz,
                    meshCompensationSpringDamping,
                    dt,
                    maxOffset
                )
                val constrained =
                    graphAnimationController?.constrainMeshCompensationRestoreOffsetForFootLock(
                        currentOffset,
                        output.offsetY,
                        dt
                    ) ?: output.offsetY
                setMeshCompensationOffsetY(
                    if (abs(constrained) <= 0.0001) 0.0 else constrained
                )
                // Velocity is kept only when the foot-lock constraint left the spring output
                // unchanged. A constrained step starts the next one at rest, so no stored momentum
                // can push through the constraint.
                meshCompensationOffsetVelY = if (abs(constrained - output.offsetY) > 1.0e-9) {
                    0.0
                } else if (abs(output.velY) <= 0.0001) {
                    0.0
                } else {
                    output.velY
                }
            }
            MeshCompensationRestoreMode.MC_GRAVITY_FALL -> {
                val targetOffset = meshCompensationTargetOffsetY
                    .takeIf { it.isFinite() }
                    ?.coerceIn(-maxOffset, 0.0)
                    ?: 0.0
                val targetDelta = targetOffset - currentOffset
                if (abs(targetDelta) <= 1.0e-6 &&
                    abs(meshCompensationOffsetVelY) <= 1.0e-6
                ) {
                    setMeshCompensationOffsetY(
                        if (abs(targetOffset) <= 0.0001) 0.0 else targetOffset
                    )
                    meshCompensationOffsetVelY = 0.0
                    maybeLogMeshCompPhysicsSample()
                    return
                }

                // Acceleration is a constant 9.81 in the direction of the target, so the offset
                // speeds up until it is clamped at the target instead of overshooting it.
                val acceleration = if (targetDelta < 0.0) {
                    -9.81
                } else {
                    9.81
                }
                val nextVel = meshCompensationOffsetVelY + acceleration * dt
                val rawNextOffset = currentOffset + nextVel * dt
                val nextOffset = if (targetDelta < 0.0) {
                    rawNextOffset.coerceAtLeast(targetOffset)
                } else {
                    rawNextOffset.coerceAtMost(targetOffset)
                }
                val constrained =
                    graphAnimationController?.constrainMeshCompensationRestoreOffsetForFootLock(
                        currentOffset,
                        nextOffset,
                        dt
                    ) ?: nextOffset
                // Reaching the target within 0.0001 snaps the offset exactly to it and stops the
                // motion.
                if (abs(constrained - targetOffset) <= 0.0001) {
                    setMeshCompensationOffsetY(
                        if (abs(targetOffset) <= 0.0001) 0.0 else targetOffset
                    )
                    meshCompensationOffsetVelY = 0.0
                } else {
                    setMeshCompensationOffsetY(constrained.coerceIn(-maxOffset, 0.0))
                    // As in the spring mode, velocity is dropped whenever the constraint altered
                    // the step.
                    meshCompensationOffsetVelY = if (abs(constrained - nextOffset) > 1.0e-9) {
                        0.0
                    } else {
                        nextVel
                    }
                }
            }
        }
        maybeLogMeshCompPhysicsSample()
    }

    /**
     * Gets the current graph instance, or null when no graph controller is set.
     */
    fun getGraphInstance(): ParallelGraphInstance? = graphAnimationController?.graphInstance

    /**
     * Returns true only when the value reached a live controller. Otherwise the value is stored
     * under its trimmed name, replacing any earlier value for that name. Blank names are rejected
     * and never stored.
     */
    fun setGraphParameterOrDefer(name: String, value: Any): Boolean {
        val normalizedName = name.trim()
        if (normalizedName.isEmpty()) {
            return false
        }

        val controller = graphAnimationController
        if (controller != null) {
            controller.setGraphParameter(normalizedName, value)
            return true
        }

        deferredGraphParameters[normalizedName] = value
        return false
    }

    /**
     * Switches to the parallel graph animation mode, applying any deferred graph parameters.
     */
    fun enableParallelGraph(controller: GraphAnimationController) {
        // The controller is installed before the deferred values are replayed in insertion order.
        // The mode is switched last, after the graph has received all its parameters.
        resetAnimationTimingCadence(20)
        graphAnimationController = controller
        if (deferredGraphParameters.isNotEmpty()) {
            deferredGraphParameters.forEach { (name, value) ->
                controller.setGraphParameter(name, value)
            }
            deferredGraphParameters.clear()
        }
        mode = AnimationPlaybackMode.PARALLEL_GRAPH
    }

}
