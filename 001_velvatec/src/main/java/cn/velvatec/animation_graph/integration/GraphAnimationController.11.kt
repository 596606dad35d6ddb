package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.ik.foot_planning.diagnostics.PredictIkReleaseDiagnostics
import cn.velvatec.animation.ik.runtime.IkFootHitInfo
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import com.mojang.logging.LogUtils
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger

open class GraphAnimationController(
    private val animController: AnimationPlaybackController
) {
    private val logger: Logger = LogUtils.getLogger()

    /**
     * Which pose the generic stair takeover falls back to when it releases. NONE means no release
     * target is pending.
     */
    private enum class GenericStairTakeoverReleaseTarget {
        NONE,
        STAND,
        HOLD
    }

    @Volatile
    private var meshCompRecoveryFrontFootLatch: String? = null
    @Volatile
    private var meshCompRecoveryPreBodyPathProjectionWorld: Vec3? = null
    @Volatile
    private var meshCompRecoveryPreBodyPathProjectionSide: String? = null
    /**
     * Long.MIN_VALUE marks "no path version latched".
     */
    @Volatile
    private var meshCompRecoveryPreBodyPathProjectionPathVersion: Long = Long.MIN_VALUE
    @Volatile
    private var meshCompRecoveryPreBodyPathProjectionSource: String? = null
    @Volatile
    private var meshCompRecoveryPausedForInput: Boolean = false
    @Volatile
    private var meshCompRecoveryPausedForFootSupport: Boolean = false
    @Volatile
    private var meshCompRecoveryResumeGranted: Boolean = false
    @Volatile
    private var genericStairTakeoverReleaseTarget: GenericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.NONE
    @Volatile
    private var genericStairMeshRecoveryPoseActive: Boolean = false
    @Volatile
    private var lastGenericStairHoldPoseLogKey: String? = null
    @Volatile
    private var meshCompRecoveryLatchedVisualFoot: String? = null
    @Volatile
    private var stairBodyLeanTargetPitchDeg: Double = 0.0

    private fun publishCanonicalLocomotionState() {
        // Every body_path sub-key is written even when the map is null, so each parameter is reset
        // to null instead of keeping the previous frame's value.
        val bodyPathState: Map<String, Any?>? = this.buildCanonicalBodyPathStateMap()
        this.writeSharedGraphParameter("spark.locomotion.body_path", bodyPathState)
        this.writeSharedGraphParameter("spark.locomotion.body_path.active", bodyPathState?.get("active"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.mode", bodyPathState?.get("mode"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.path", bodyPathState?.get("path"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.path_version", bodyPathState?.get("path_version"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.start_ground", bodyPathState?.get("start_ground"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.end_ground", bodyPathState?.get("end_ground"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.edge_distance", bodyPathState?.get("edge_distance"))
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.visual_foot",
            bodyPathState?.get("visual_foot")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.front_effector_id",
            bodyPathState?.get("front_effector_id")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.rear_effector_id",
            bodyPathState?.get("rear_effector_id")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.assignment_generation",
            bodyPathState?.get("assignment_generation")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.assignment_reason",
            bodyPathState?.get("assignment_reason")
        )
        this.writeSharedGraphParameter("spark.locomotion.body_path.speed_hint", bodyPathState?.get("speed_hint"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.last_reason", bodyPathState?.get("last_reason"))
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.last_blocked_reason",
            bodyPathState?.get("last_blocked_reason")
        )
        this.writeSharedGraphParameter("spark.locomotion.body_path.descent_pending", bodyPathState?.get("descent_pending"))
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.takeover_active",
            bodyPathState?.get("takeover_active")
        )
        this.writeSharedGraphParameter("spark.locomotion.body_path.hold_active", bodyPathState?.get("hold_active"))
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.recovery_state_active",
            bodyPathState?.get("recovery_state_active")
        )
        this.writeSharedGraphParameter("spark.locomotion.body_path.progress", bodyPathState?.get("progress"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.distance", bodyPathState?.get("distance"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.total_distance", bodyPathState?.get("total_distance"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.remaining_time", bodyPathState?.get("remaining_time"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.speed", bodyPathState?.get("speed"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.input_yaw", bodyPathState?.get("input_yaw"))
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.remaining_vertical_distance",
            bodyPathState?.get("remaining_vertical_distance")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.descent_phase",
            bodyPathState?.get("descent_phase")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.descent_phase_progress",
            bodyPathState?.get("descent_phase_progress")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.descent_slope_progress",
            bodyPathState?.get("descent_slope_progress")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.descent_total_drop_y",
            bodyPathState?.get("descent_total_drop_y")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.descent_sampled_drop_y",
            bodyPathState?.get("descent_sampled_drop_y")
        )

        // listOfNotNull drops sides whose effector map is null, so the list may hold zero, one or
        // two entries.
        val effectors: List<Map<String, Any?>> = listOfNotNull(
            this.buildCanonicalEffectorStateMap("left", bodyPathState),
            this.buildCanonicalEffectorStateMap("right", bodyPathState)
        )
        // An empty effector list is published as null rather than an empty list.
        this.writeSharedGraphParameter("spark.locomotion.effectors", if (effectors.isNotEmpty()) effectors else null)
        for (side in listOf("left", "right")) {
            // Each side is matched by effector_id, ignoring case. A side with no matching entry is
            // published as null, which clears any stale per-side value from an earlier frame.
            val state: Map<String, Any?>? = effectors.firstOrNull {
                (it["effector_id"] as? String)?.equals(side, true) == true
            }
            this.writeSharedGraphParameter("spark.locomotion.effector.$side", state)
        }
        // wait_repress is always published as false; restore_pause is true while recovery is
        // paused either for input or for foot support.
        this.writeSharedGraphParameter("spark.mesh_recovery.wait_repress", false)
        this.writeSharedGraphParameter("spark.mesh_recovery.wait_foot_support", this.meshCompRecoveryPausedForFootSupport)
        this.writeSharedGraphParameter(
            "spark.mesh_recovery.restore_pause",
            this.meshCompRecoveryPausedForInput || this.meshCompRecoveryPausedForFootSupport
        )
        // These run last because they read the body path map and effectors built above, and the
        // log key reads restore_pause as it was just written.
        this.publishGenericStairHoldPoseParameters(bodyPathState)
        this.publishStairForcedFootLocks(bodyPathState, effectors)
    }

    private fun publishGenericStairHoldPoseParameters(bodyPathState: Map<String, Any?>?) {
        val holdLatched: Boolean = this.isGenericStairHoldLatched()
        val meshRecoveryVisible: Boolean = this.isMeshRecoveryVisible()
        // The recovery pose counts as active only while the mesh recovery is also visible; the
        // latched flag alone is not enough.
        val recoveryPoseActive: Boolean = this.genericStairMeshRecoveryPoseActive && meshRecoveryVisible
        val recoveryProgress: Float? = this.resolveCurrentGenericStairMeshRecoveryProgress()
        val poseActive: Boolean = shouldRouteGenericStairPoseForGroundLocomotion(
            holdLatched,
            this.genericStairMeshRecoveryPoseActive,
            meshRecoveryVisible
        )
        val walkTime: Float = this.resolveGenericStairHoldWalkSampleTime(
            bodyPathState,
            recoveryPoseActive,
            recoveryProgress
        )
        // Booleans are published as 1.0f/0.0f floats, presumably so graph nodes can blend on them
        // directly.
        this.writeSharedGraphParameter("spark.stair_path.hold.active", if (poseActive) 1.0f else 0.0f)
        this.writeSharedGraphParameter("spark.stair_path.recovery_pose.active", if (recoveryPoseActive) 1.0f else 0.0f)
        this.writeSharedGraphParameter("spark.stair_path.recovery.progress", recoveryProgress)
        this.writeSharedGraphParameter("spark.stair_path.hold.walk_time", walkTime)
        logGenericStairHoldPoseParameters(poseActive, walkTime, bodyPathState)
    }

    private fun logGenericStairHoldPoseParameters(
        holdActive: Boolean,
        walkTime: Float,
        bodyPathState: Map<String, Any?>?
    ) {
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled()) {
            return
        }
        // Only log when the coarse hold-pose state changes
        val key: String = listOf(
            holdActive,
            this.genericStairTakeoverReleaseTarget,
            this.genericStairMeshRecoveryPoseActive,
            this.meshCompRecoveryPausedForInput,
            this.readBooleanValue(this.getGraphParameter("spark.mesh_recovery.restore_pause")),
            (walkTime * 1000.0f).toInt(),
            (this.stairBodyLeanTargetPitchDeg * 10.0).toInt(),
            (this.animController.meshCompensationOffsetY * 1000.0).toInt(),
            this.animController.meshCompensationActive
        ).joinToString("|")
        // An unchanged key means nothing coarse changed since the last record, so the trace is
        // skipped to avoid per-frame spam.
        if (key == this.lastGenericStairHoldPoseLogKey) {
            return
        }
        this.lastGenericStairHoldPoseLogKey = key
        val stage = "controller_stair_hold_pose"
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled()) {
            val entity: Entity? = this.animatable.getAnimatable() as? Entity
            if (PredictIkReleaseDiagnostics.shouldRecord(entity, stage)) {
                PredictIkReleaseDiagnostics.record(
                    entity,
                    stage,
                    "active=" + holdActive +
                        " target=" + this.genericStairTakeoverReleaseTarget +
                        " pausedForInput=" + this.meshCompRecoveryPausedForInput +
                        " restorePause=" + this.readBooleanValue(this.getGraphParameter("spark.mesh_recovery.restore_pause")) +
                        " walkTime=" + this.formatDebugScalar(walkTime.toDouble()) +
                        " frontFoot=" + (this.resolveGenericStairHoldFrontFoot(bodyPathState) ?: "null") +
                        " meshVisible=" + this.isMeshRecoveryVisible() +
                        " meshActive=" + this.animController.meshCompensationActive +
                        " offsetY=" + this.formatDebugScalar(this.animController.meshCompensationOffsetY) +
                        " targetY=" + this.formatDebugScalar(this.animController.meshCompensationTargetOffsetY) +
                        " bodyLeanTarget=" + this.formatDebugScalar(this.stairBodyLeanTargetPitchDeg) +
                        " resumeGranted=" + this.meshCompRecoveryResumeGranted
                )
            }
        }
    }

    private fun resolveGenericStairHoldFrontFoot(bodyPathState: Map<String, Any?>?): String? {
        // front_effector_id is preferred over visual_foot; both are normalised so case or spelling
        // differences in the side name don't break the later comparisons.
        val bodyVisualFoot: String? = this.normalizeSideValue(this.readStringValue(bodyPathState?.get("front_effector_id")))
            ?: this.normalizeSideValue(this.readStringValue(bodyPathState?.get("visual_foot")))
        // A missing or non-Boolean takeover_active counts as false.
        val takeoverActive = bodyPathState?.get("takeover_active") as? Boolean ?: false
        // During takeover the body path's own front foot comes first; otherwise the recovery
        // front-foot latch comes first, so the foot chosen before takeover stays stable. The
        // latched visual foot is the last fallback in both cases.
        return if (takeoverActive) {
            bodyVisualFoot
                ?: this.meshCompRecoveryFrontFootLatch
                ?: this.meshCompRecoveryLatchedVisualFoot
        } else {
            this.meshCompRecoveryFrontFootLatch
                ?: bodyVisualFoot
                ?: this.meshCompRecoveryLatchedVisualFoot
        }
    }

    private fun resolveGenericStairHoldWalkSampleTime(
        bodyPathState: Map<String, Any?>?,
        recoveryPoseActive: Boolean = false,
        recoveryProgress: Float? = null
    ): Float {
        val frontFoot: String? = this.resolveGenericStairHoldFrontFoot(bodyPathState)
        // A right front foot holds at a later walk sample than a left one
        val holdTime: Float = if (frontFoot.equals("right", true)) 0.3333f else 0.0f
        // Outside the recovery pose the hold time is returned as is; only recovery interpolates
        // the sample between the 0.3333 and 0.6667 bounds.
        if (!recoveryPoseActive) {
            return holdTime
        }
        return resolveGenericStairMeshRecoveryWalkSampleTime(
            holdTime,
            recoveryProgress,
            0.3333f,
            0.6667f
        )
    }

    private fun resolveOrCaptureStairPreBodyPathProjection(
        side: String?,
        bodyVisualFoot: String?,
        useBodyPathVisual: Boolean,
        bodyPathState: Map<String, Any?>?,
        effectorSupportGroundAnchor: Vec3?,
        effectorLaunchStartGround: Vec3?,
        effectorSupportGround: Vec3?,
        effectorStartGround: Vec3?
    ): StairFrontFootProjectionWorldTarget? {
        val normalizedSide: String = this.normalizeSideValue(side) ?: return null
        val bodyPathVersion: Long? = this.readLongValue(bodyPathState?.get("path_version"))
        val currentLatch: StairFrontFootProjectionWorldTarget? = this.resolveStairPreBodyPathProjectionLatch(
            normalizedSide,
            bodyPathVersion
        )
        // Capture happens only when the body path reports this side as its visual foot; for any
        // other side the existing latch (or null) is returned untouched, so a non-front foot never
        // overwrites the stored projection.
        if (!bodyVisualFoot.equals(normalizedSide, true)) {
            return currentLatch
        }
        // An existing latch wins over a fresh capture, so the projection stays fixed for the life
        // of one path version instead of following the foot each frame.
        if (currentLatch != null) {
            return currentLatch
        }
        // When the body path already drives the visual, the live IK snapshot is skipped and the
        // candidate is built only from the effector ground points.
        val snapshotFoot: IkFootHitInfo? = if (useBodyPathVisual) null else this.resolveStairFrontFootSnapshot(normalizedSide)
        val captured: StairFrontFootProjectionWorldTarget = resolveStairFrontFootProjectionWorldCandidate(
            null,
            snapshotFoot?.originalBoneWorld,
            snapshotFoot?.worldHitPoint,
            effectorSupportGroundAnchor,
            effectorLaunchStartGround,
            effectorSupportGround,
            effectorStartGround
        ) ?: return null
        this.meshCompRecoveryPreBodyPathProjectionWorld = captured.worldTarget
        this.meshCompRecoveryPreBodyPathProjectionSide = normalizedSide
        // A missing path version is stored as Long.MIN_VALUE, the same value the field starts
        // with, so such a latch only matches a later lookup that also passes MIN_VALUE or no
        // version.
        this.meshCompRecoveryPreBodyPathProjectionPathVersion = bodyPathVersion ?: Long.MIN_VALUE
        this.meshCompRecoveryPreBodyPathProjectionSource = captured.source
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && this.logger.isInfoEnabled) {
            this.logger.info(
                "[FootLockPreBodyProjectionLatch] side={} source={} pathVersion={} projection={} bodyStart={} bodyEnd={}",
                normalizedSide,
                captured.source,
                bodyPathVersion ?: Long.MIN_VALUE,
                captured.worldTarget,
                this.readVec3Value(bodyPathState?.get("start_ground")),
                this.readVec3Value(bodyPathState?.get("end_ground"))
            )
        }
        // The source is relabelled so callers see a latched projection the same way whether it was
        // just captured or read back from the latch.
        return StairFrontFootProjectionWorldTarget(captured.worldTarget, "pre_body_path_projection")
    }

    private fun resolveStairPreBodyPathProjectionLatch(
        side: String?,
        pathVersion: Long? = null
    ): StairFrontFootProjectionWorldTarget? {
        val normalizedSide: String = this.normalizeSideValue(side) ?: return null
        // A known path version that differs from the latched one invalidates the latch; a null
        // version skips this check and accepts the latch from any path.
        if (pathVersion != null && this.meshCompRecoveryPreBodyPathProjectionPathVersion != pathVersion) {
            return null
        }
        val projection: Vec3? = this.meshCompRecoveryPreBodyPathProjectionWorld
        val wrappedSide: Vec3? = if (
            this.meshCompRecoveryPreBodyPathProjectionSide == normalizedSide && projection != null
        ) {
            projection
        } else {
            null
        }
        // Non-finite coordinates (NaN or infinity) are dropped so a bad capture reads as "no
        // latch" rather than a usable target.
        val finiteProjection: Vec3? = if (wrappedSide != null && isFiniteVec3(wrappedSide)) {
            wrappedSide
        } else {
            null
        }
        return finiteProjection?.let { StairFrontFootProjectionWorldTarget(it, "pre_body_path_projection") }
    }
}
