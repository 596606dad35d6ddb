package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.ik.foot_planning.diagnostics.PredictIkReleaseDiagnostics
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import kotlin.math.abs

class GraphAnimationController internal constructor(
    val animatable: AnimationAnimatable<*>,
) {
    @Volatile
    private var genericStairTakeoverWasActiveLastTick: Boolean = false
    private var predictIkTakeoverStickyPublish: PredictIkTakeoverPublishedState? = null
    /**
     * Long.MIN_VALUE marks "no sticky snapshot"; it is reset together with the snapshot itself.
     */
    private var predictIkTakeoverStickyPublishGameTime: Long = Long.MIN_VALUE

    private fun publishPredictIkTakeoverState() {
        // Only a live source counts as active. A sticky snapshot can still supply values below,
        // but the "active" flags stay false while it does.
        val activeSource = activePredictIkTakeoverSource()
        val entity = animatable.animatable as? LivingEntity
        val livePublishedState = activeSource?.let { source ->
            predictIkTakeoverStickyPublish = null
            predictIkTakeoverStickyPublishGameTime = Long.MIN_VALUE
            PredictIkTakeoverPublishedState(
                effectorId = source.effectorId,
                pathVersion = source.pathVersion,
                progress = source.progress,
                planarProgress = source.planarProgress,
                traveledPlanarDistance = source.traveledPlanarDistance,
                totalPlanarDistance = source.totalPlanarDistance,
                remainingTimeSec = source.remainingTimeSec,
                currentPlanarSpeed = source.currentPlanarSpeed,
                currentYawDeg = source.currentYawDeg,
                planarClampAfterLift = source.planarClampAfterLift,
                remainingVerticalDistance = source.remainingVerticalDistance,
            )
        }
        val stickyPublishedState = predictIkTakeoverStickyPublish
        // A sticky snapshot is only published while it has not reached a terminal state.
        val publishedState = livePublishedState ?: stickyPublishedState?.takeUnless { state ->
            isPredictIkTakeoverPublishedStateTerminal(state)
        }
        // Mesh sync gets the sticky state even after it turns terminal. The graph parameters below
        // only get non-terminal sticky state, so the two paths can differ for that one call.
        val meshSyncSource = activeSource
        val meshSyncState = livePublishedState ?: stickyPublishedState
        // A sticky snapshot that has turned terminal is dropped here, so it is not reconsidered on
        // later calls.
        if (livePublishedState == null && stickyPublishedState != null && publishedState == null) {
            predictIkTakeoverStickyPublish = null
            predictIkTakeoverStickyPublishGameTime = Long.MIN_VALUE
        }
        val active = activeSource != null
        writeSharedGraphParameter("spark.predict_ik.root_motion_takeover.active", active)
        writeSharedGraphParameter("spark.predict_ik.root_motion_takeover.effector_id", publishedState?.effectorId)
        writeSharedGraphParameter("spark.predict_ik.root_motion_takeover.path_version", publishedState?.pathVersion)
        // Each `abs(x) <= MAX_VALUE` check passes only finite values: NaN fails every comparison,
        // and infinity exceeds MAX_VALUE. Non-finite values are therefore written as null rather
        // than as the number.
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.progress",
            publishedState
                ?.progress
                ?.takeIf { abs(it.toDouble()) <= Float.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.planar_progress",
            publishedState
                ?.planarProgress
                ?.takeIf { abs(it.toDouble()) <= Float.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.planar_distance",
            publishedState
                ?.traveledPlanarDistance
                ?.takeIf { abs(it) <= Double.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.total_planar_distance",
            publishedState
                ?.totalPlanarDistance
                ?.takeIf { abs(it) <= Double.MAX_VALUE },
        )
        // The Double is narrowed to Float before the check, so a finite Double beyond the Float
        // range becomes infinity and is published as null.
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.remaining_time",
            publishedState
                ?.remainingTimeSec
                ?.toFloat()
                ?.takeIf { abs(it.toDouble()) <= Float.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.speed",
            publishedState
                ?.currentPlanarSpeed
                ?.toFloat()
                ?.takeIf { abs(it.toDouble()) <= Float.MAX_VALUE },
        )
        // This is a 0/1 switch, not a scaled value: a speed of 0.00005 gives 0.0, and 0.0002 gives
        // 1.0. It is null when there is no snapshot.
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.input_magnitude",
            publishedState?.currentPlanarSpeed?.let { speed -> if (speed > 1.0E-4) 1.0f else 0.0f },
        )
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.input_yaw",
            publishedState
                ?.currentYawDeg
                ?.takeIf { abs(it.toDouble()) <= Float.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.planar_clamp_after_lift",
            publishedState?.planarClampAfterLift,
        )
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.remaining_vertical_distance",
            publishedState
                ?.remainingVerticalDistance
                ?.takeIf { abs(it) <= Double.MAX_VALUE },
        )
        // Only an effector id of "stair" (any case) from a live source counts. A sticky snapshot
        // never activates stair takeover.
        val liveGenericStairTakeoverActive =
            activeSource?.effectorId?.equals("stair", ignoreCase = true) == true
        val genericStairTakeoverActive =
            liveGenericStairTakeoverActive
        // Hold and takeover never hold together: the latch is only consulted while takeover is
        // off.
        val genericStairHoldActive =
            !genericStairTakeoverActive && isGenericStairHoldLatched()
        // The descent phase is only resolved for a live stair takeover. Otherwise it stays null,
        // and all descent_* parameters publish null.
        val genericStairDescentPhaseForMeshSync =
            genericStairTakeoverActive.takeIf { liveGenericStairTakeoverActive }?.let {
                meshSyncSource?.let { source ->
                    resolveGenericStairDescentPhaseForMeshSync(source, entity?.position())
                }
            }
        writeSharedGraphParameter("spark.stair_path.takeover.active", genericStairTakeoverActive)
        writeSharedGraphParameter("spark.stair_path.takeover.live_active", liveGenericStairTakeoverActive)
        // Stair path values are published only while stair takeover is active. Otherwise each one
        // is written as null, so stale values do not linger in the graph.
        writeSharedGraphParameter(
            "spark.stair_path.takeover.path_version",
            genericStairTakeoverActive.takeIf { it }?.let { publishedState?.pathVersion },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.progress",
            genericStairTakeoverActive.takeIf { it }?.let {
                publishedState
                    ?.planarProgress
                    ?.takeIf { progress -> abs(progress.toDouble()) <= Float.MAX_VALUE }
            },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.distance",
            genericStairTakeoverActive.takeIf { it }?.let {
                publishedState
                    ?.traveledPlanarDistance
                    ?.takeIf { distance -> abs(distance) <= Double.MAX_VALUE }
            },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.total_distance",
            genericStairTakeoverActive.takeIf { it }?.let {
                publishedState
                    ?.totalPlanarDistance
                    ?.takeIf { distance -> abs(distance) <= Double.MAX_VALUE }
            },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.remaining_time",
            genericStairTakeoverActive.takeIf { it }?.let {
                publishedState
                    ?.remainingTimeSec
                    ?.toFloat()
                    ?.takeIf { time -> abs(time.toDouble()) <= Float.MAX_VALUE }
            },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.speed",
            genericStairTakeoverActive.takeIf { it }?.let {
                publishedState
                    ?.currentPlanarSpeed
                    ?.toFloat()
                    ?.takeIf { speed -> abs(speed.toDouble()) <= Float.MAX_VALUE }
            },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.input_yaw",
            genericStairTakeoverActive.takeIf { it }?.let {
                publishedState
                    ?.currentYawDeg
                    ?.takeIf { yaw -> abs(yaw.toDouble()) <= Float.MAX_VALUE }
            },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.planar_clamp_after_lift",
            genericStairTakeoverActive.takeIf { it }?.let { publishedState?.planarClampAfterLift },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.remaining_vertical_distance",
            genericStairTakeoverActive.takeIf { it }?.let {
                publishedState
                    ?.remainingVerticalDistance
                    ?.takeIf { remaining -> abs(remaining) <= Double.MAX_VALUE }
            },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.descent_phase",
            genericStairDescentPhaseForMeshSync?.phase,
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.descent_phase_progress",
            genericStairDescentPhaseForMeshSync
                ?.phaseProgress
                ?.takeIf { abs(it.toDouble()) <= Float.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.descent_slope_progress",
            genericStairDescentPhaseForMeshSync
                ?.slopeProgress
                ?.takeIf { abs(it.toDouble()) <= Float.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.descent_total_drop_y",
            genericStairDescentPhaseForMeshSync
                ?.totalDropY
                ?.takeIf { abs(it) <= Double.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.descent_sampled_drop_y",
            genericStairDescentPhaseForMeshSync
                ?.sampledDropY
                ?.takeIf { abs(it) <= Double.MAX_VALUE },
        )

        // Per-side parameters: only the side matching the live effector id is active, and the
        // other side gets false and nulls. A "stair" effector leaves both sides inactive.
        listOf("left", "right").forEach { effectorId ->
            val sideActive = activeSource?.effectorId?.equals(effectorId, ignoreCase = true) == true
            writeSharedGraphParameter("spark.predict_ik.$effectorId.root_motion_takeover_active", sideActive)
            writeSharedGraphParameter(
                "spark.predict_ik.$effectorId.root_motion_takeover_path_version",
                sideActive.takeIf { it }?.let { publishedState?.pathVersion },
            )
            writeSharedGraphParameter(
                "spark.predict_ik.$effectorId.root_motion_step_progress",
                sideActive.takeIf { it }?.let {
                    publishedState
                        ?.progress
                        ?.takeIf { progress -> abs(progress.toDouble()) <= Float.MAX_VALUE }
                },
            )
            writeSharedGraphParameter(
                "spark.predict_ik.$effectorId.root_motion_planar_distance",
                sideActive.takeIf { it }?.let {
                    publishedState
                        ?.traveledPlanarDistance
                        ?.takeIf { distance -> abs(distance) <= Double.MAX_VALUE }
                },
            )
            writeSharedGraphParameter(
                "spark.predict_ik.$effectorId.root_motion_total_planar_distance",
                sideActive.takeIf { it }?.let {
                    publishedState
                        ?.totalPlanarDistance
                        ?.takeIf { distance -> abs(distance) <= Double.MAX_VALUE }
                },
            )
        }
        // The last-tick flag is read before the mesh sync and lean update run. Lean only treats it
        // as a prior takeover when hold is latched now.
        val recentlyActiveGenericStairTakeover = genericStairTakeoverWasActiveLastTick
        syncGenericStairMeshCompensation(
            activeSource = meshSyncSource,
            liveOrStickyState = meshSyncState,
        )
        updateStairBodyLeanTarget(
            stairTakeoverActive = genericStairTakeoverActive,
            stairHoldActive = genericStairHoldActive,
            meshRecoveryActive = isMeshRecoveryVisible(),
            wasTakeoverActive = recentlyActiveGenericStairTakeover && genericStairHoldActive,
            verticalLiftBlocks = resolveGenericStairPathHeightDelta(meshSyncSource),
            descentRecoveryBlend = resolveStairBodyLeanDescentRecoveryBlend(genericStairDescentPhaseForMeshSync),
        )
        // Canonical locomotion state is published after every takeover parameter above is written
        // for this call.
        publishCanonicalLocomotionState()
        val traceStage = "controller_takeover_publish"
        // Diagnostics cast to Entity rather than LivingEntity, so recording is not limited to
        // living entities.
        val source = animatable.animatable as? Entity
        if (PredictIkReleaseDiagnostics.shouldRecord(source, traceStage)) {
            // A missing snapshot is traced as effector "null", pathVersion -1 and
            // planarClampAfterLift false, not as omitted fields.
            PredictIkReleaseDiagnostics.record(
                entity = source,
                stage = traceStage,
                message = "active=$active snapshot=${publishedState != null} effector=${publishedState?.effectorId ?: "null"} suppressedByMeshRecoveryWait=false pathVersion=${publishedState?.pathVersion ?: -1L} progress=${formatDebugScalar(publishedState?.progress?.toDouble())} planarProgress=${formatDebugScalar(publishedState?.planarProgress?.toDouble())} traveledPlanar=${formatDebugScalar(publishedState?.traveledPlanarDistance)} totalPlanar=${formatDebugScalar(publishedState?.totalPlanarDistance)} remainingTime=${formatDebugScalar(publishedState?.remainingTimeSec)} speed=${formatDebugScalar(publishedState?.currentPlanarSpeed)} yaw=${formatDebugScalar(publishedState?.currentYawDeg?.toDouble())} planarClampAfterLift=${publishedState?.planarClampAfterLift ?: false} remainingVertical=${formatDebugScalar(publishedState?.remainingVerticalDistance)}",
            )
        }
    }
}
