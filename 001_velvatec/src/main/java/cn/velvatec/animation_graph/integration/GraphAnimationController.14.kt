package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.ik.runtime.IkFootHitInfo
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import kotlin.math.max
import kotlin.math.sqrt
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger

/**
 * Graph-based animation controller.
 *
 * controller 只持有 animatable 引用，游戏逻辑通过 animatable 直接读写。
 */
class GraphAnimationController(
    private val animController: AnimationPlaybackController,
    val animatable: AnimationAnimatable<*>
) {
    private val logger: Logger = org.slf4j.LoggerFactory.getLogger("GraphAnimationController")

    /**
     * These fields are volatile so that each write is seen by other threads. A read followed by a
     * write, as in the progress resolver, is not atomic.
     */
    @Volatile
    private var meshCompRecoveryPausedForInput: Boolean = false
    @Volatile
    private var genericStairRecoveryLastProgress: Float? = null
    @Volatile
    private var stairRearRecoveryLastProgress: Float? = null
    @Volatile
    private var stairRearRecoveryLastProgressSide: String? = null
    @Volatile
    private var stairRearRecoveryLastSide: String? = null
    @Volatile
    private var stairRearRecoveryLastTarget: Vec3? = null
    @Volatile
    private var stairRearRecoveryArcStart: Vec3? = null
    @Volatile
    private var stairRearRecoveryArcEnd: Vec3? = null
    @Volatile
    private var stairRearRecoveryArcSide: String? = null

    /**
     * Stair rear-leg recovery progress stays monotonic while the recovery side does not change.
     * 楼梯后脚恢复阶段：若进度回落，保持上一有效值；换边时不沿用上一侧的进度。
     */
    private fun resolveStairRearLegRecoveryProgress(
        rearRecoverySide: String?,
        meshRecoveryPhaseActive: Boolean,
        holdRecoveryForInput: Boolean,
        takeoverDescentSlopeProgress: Float? = null
    ): Float? {
        // Outside the recovery phase, or while it is held for input, null is returned and the
        // cache is left unchanged.
        if (!meshRecoveryPhaseActive) {
            return null
        }
        if (holdRecoveryForInput) {
            return null
        }

        // The source is picked in order: a finite takeover slope progress, the live generic stair
        // progress, then the cached generic and rear-leg progress, and 0 last.
        val source = takeoverDescentSlopeProgress?.takeIf { it.isFinite() }
            ?: resolveCurrentGenericStairMeshRecoveryProgress()
            ?: genericStairRecoveryLastProgress
            ?: stairRearRecoveryLastProgress
            ?: 0f
        // A non-finite source returns null without touching the cached progress or side.
        val raw = source.takeIf { it.isFinite() } ?: return null
        val safeProgress = raw.coerceIn(0f, 1f)
        val normalizedSide = normalizeSideValue(rearRecoverySide)
        val previousProgress = stairRearRecoveryLastProgress
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
            ?.takeIf {
                // The previous progress is kept when either side is unknown; it is discarded only
                // when both sides are known and differ.
                normalizedSide == null ||
                    stairRearRecoveryLastProgressSide == null ||
                    stairRearRecoveryLastProgressSide == normalizedSide
            }
        // Progress never falls below the last accepted value for the same side: a stored 0.6 and a
        // fresh 0.4 give 0.6. After a side change the previous value is dropped, so 0.4 is
        // returned.
        val progress = max(safeProgress, previousProgress ?: 0f)

        stairRearRecoveryLastProgress = progress
        // A null side leaves the stored side as it is, so a later call with a known side still
        // compares against the last known one.
        if (normalizedSide != null) {
            stairRearRecoveryLastProgressSide = normalizedSide
        }
        return progress
    }

    /**
     * Clear rear-leg recovery continuity latches.
     * 清除后脚恢复链路的状态缓存。
     */
    private fun clearStairRearRecoveryTargetLatch() {
        // Every latch is reset together, so no progress, side, target or arc values from a
        // previous recovery carry into the next one.
        stairRearRecoveryLastProgress = null
        stairRearRecoveryLastProgressSide = null
        stairRearRecoveryLastSide = null
        stairRearRecoveryLastTarget = null
        stairRearRecoveryArcStart = null
        stairRearRecoveryArcEnd = null
        stairRearRecoveryArcSide = null
    }

    /**
     * Resolve front-foot edge lock target from body-path ground endpoints.
     * 根据楼梯平台体段的地面端点，解析前脚所需的边缘锁定目标位置。
     */
    private fun resolveStairFrontEdgeFootLockTarget(bodyPathState: Map<String, Any?>?): Vec3? {
        val startGround = readVec3Value(bodyPathState?.get("start_ground"))
            ?: return null
        val endGround = readVec3Value(bodyPathState?.get("end_ground"))
            ?: return startGround.takeIf(::isFiniteVec3)

        val edgeDistance = readDoubleValue(bodyPathState?.get("edge_distance"))
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?: return startGround.takeIf(::isFiniteVec3)
        val dx = endGround.x - startGround.x
        val dz = endGround.z - startGround.z
        val planarLength = sqrt(dx * dx + dz * dz)
        // A near-vertical or degenerate segment has no usable planar direction, so the start
        // ground point is used instead.
        if (!planarLength.isFinite() || planarLength <= 1.0E-4) {
            return startGround.takeIf(::isFiniteVec3)
        }

        // The edge distance is clamped to the segment length, so the target stays between the two
        // ground points. For example, start (0,64,0), end (3,65,4) and edge distance 10 give
        // length 5 and a target of (3,65,4).
        val clampedDistance = edgeDistance.coerceIn(0.0, planarLength)
        // Y takes the higher of the two ground points, so the foot locks at the upper tread
        // height.
        val edgeTarget = Vec3(
            startGround.x + dx / planarLength * clampedDistance,
            max(startGround.y, endGround.y),
            startGround.z + dz / planarLength * clampedDistance
        )
        return edgeTarget.takeIf(::isFiniteVec3)
    }

    /**
     * Resolve top-lock target by projection foot onto effective stair-start depth.
     * 将脚部投影到有效的楼梯起始深度，以确定楼梯顶部的锁定目标。
     */
    private fun resolveStairFrontFootProjectionTopLockTarget(
        side: String?,
        effectorState: Map<String, Any?>?,
        bodyPathState: Map<String, Any?>?,
        surfaceWorldTarget: Vec3?
    ): StairFrontFootProjectionTopLockTarget? {
        val projection = resolveStairFrontFootProjectionWorld(
            side = side,
            effectorState = effectorState,
            pathVersion = readLongValue(bodyPathState?.get("path_version"))
        ) ?: return null
        val projectedWorld = projection.worldTarget

        val topTarget = resolveStairFrontFootProjectionOnStairTopWorldTarget(
            projectedWorld = projectedWorld,
            bodyStart = readVec3Value(bodyPathState?.get("start_ground")),
            bodyEnd = readVec3Value(bodyPathState?.get("end_ground")),
            edgeDistance = readDoubleValue(bodyPathState?.get("edge_distance")),
            previousTarget = surfaceWorldTarget ?: readVec3Value(bodyPathState?.get("end_ground"))
        ) ?: return null
        return StairFrontFootProjectionTopLockTarget(
            worldTarget = topTarget,
            projectionWorld = projection.worldTarget,
            projectionSource = projection.source,
            targetSource = "foot_projection_top"
        )
    }

    /**
     * Resolve descent-stage lock by projecting foot target onto active 2-depth descent path.
     * 将脚部锁定点投影到当前活动的2阶深度（2-depth）下降路径上。
     */
    private fun resolveStairFrontFootDescentProjectionLockTarget(
        side: String?,
        effectorState: Map<String, Any?>?,
        bodyPathState: Map<String, Any?>?,
        fallbackToBodySegment: Boolean
    ): StairFrontFootProjectionTopLockTarget? {
        val projection = resolveStairFrontFootProjectionWorld(
            side = side,
            effectorState = effectorState,
            pathVersion = readLongValue(bodyPathState?.get("path_version"))
        ) ?: return null

        val bodyStart = readVec3Value(bodyPathState?.get("start_ground"))
        val bodyEnd = readVec3Value(bodyPathState?.get("end_ground"))
        val pathPoints = bodyPathState?.get("path").let { rawPath ->
            readPathValue(rawPath)
        }

        val descentTarget = resolveStairFrontFootProjectionOnDescentPathWorldTarget(
            projectedWorld = projection.worldTarget,
            descentPathPoints = pathPoints,
            bodyStart = bodyStart,
            bodyEnd = bodyEnd
        )

        // The body-segment fallback applies only when the descent path yields nothing, the caller
        // allows it, and the body path is descending.
        val fallbackEndDepthTarget = if (descentTarget == null && fallbackToBodySegment) {
            resolveStairFootProjectionOnPathSegmentWorldTarget(
                projectedWorld = projection.worldTarget,
                segmentStart = bodyStart,
                segmentEnd = bodyEnd,
                previousTarget = bodyEnd
            )?.takeIf {
                isGenericStairDescendingBodyPath(bodyStart, bodyEnd)
            }
        } else {
            null
        }

        val selectedTarget = descentTarget ?: fallbackEndDepthTarget ?: return null
        return StairFrontFootProjectionTopLockTarget(
            worldTarget = selectedTarget,
            projectionWorld = projection.worldTarget,
            projectionSource = projection.source,
            targetSource = if (descentTarget != null) {
                "descent_path_2_depth"
            } else {
                "descent_end_projection"
            }
        )
    }

    /**
     * Resolve the projection world target from the pre-body-path latch, the foot snapshot and the effector ground points.
     * 根据体路径前锁定点、脚部快照和效应器地面点解析投影世界目标点。
     */
    private fun resolveStairFrontFootProjectionWorld(
        side: String?,
        effectorState: Map<String, Any?>?,
        pathVersion: Long? = null
    ): StairFrontFootProjectionWorldTarget? {
        val footSnapshot = resolveStairFrontFootSnapshot(side)
        val preBodyPathProjection = resolveStairPreBodyPathProjectionLatch(side, pathVersion)
        // The candidate inputs are passed in a fixed order: the pre-body-path latch, the foot
        // bone, the foot hit point, then the effector ground points.
        return resolveStairFrontFootProjectionWorldCandidate(
            projectionWorld = preBodyPathProjection?.worldTarget,
            footWorld = footSnapshot?.originalBoneWorld,
            footFallback = footSnapshot?.worldHitPoint,
            supportAnchor = readVec3Value(effectorState?.get("support_ground_anchor")),
            launchStart = readVec3Value(effectorState?.get("launch_start_ground")),
            supportGround = readVec3Value(effectorState?.get("support_ground")),
            startGround = readVec3Value(effectorState?.get("start_ground"))
        )
    }

    /**
     * Resolve front-foot snapshot by side (null if the side cannot be normalized).
     * 根据左右侧解析前脚的快照数据。
     */
    private fun resolveStairFrontFootSnapshot(side: String?): IkFootHitInfo? {
        // A side that cannot be normalized yields no snapshot. Only "left" selects the left foot;
        // any other normalized side selects the right.
        val normalizedSide = normalizeSideValue(side) ?: return null
        val snapshot = animController.getIkEnvironmentSnapshot() ?: return null
        return snapshot.resolveFoot("default", normalizedSide == "left")
    }

    /**
     * Log trace for front-foot lock target resolution with attribution details.
     * 记录前脚锁定目标解析的跟踪日志，包含详细的计算归因。
     */
    private fun logStairFrontFootLockTargetTrace(
        side: String?,
        bodyPathState: Map<String, Any?>?,
        effectorState: Map<String, Any?>?,
        surfaceWorldTarget: Vec3?,
        projectedTopTarget: StairFrontFootProjectionTopLockTarget?,
        selectedTarget: StairFrontFootRecoveryLockTarget,
        previousCachedTarget: Vec3?
    ) {
        // Building this trace reads the snapshot and many map entries, so it returns early unless
        // both the diagnostics flag and info logging are on.
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) {
            return
        }

        val player = animatable.getAnimatable() as? Entity
        val playerPos = player?.position()
        val selectedWorld = selectedTarget.worldTarget
        val footSnapshot = resolveStairFrontFootSnapshot(side)
        val targetDelta = playerPos?.let { selectedWorld.subtract(it) }
        val targetForwardDot = resolveStairFrontFootLockForwardDot(
            bodyPathState = bodyPathState,
            entityPos = playerPos,
            targetWorld = selectedWorld
        )

        logger.info(
            "[FootLockTargetTrace] side={} tick={} frame={} selectedSource={} projectionSource={} previousCached={} selected={} surface={} projection={} projectedTop={} targetDelta={} targetForwardDot={} entityPos={} bodyStart={} bodyEnd={} bodyProgress={} visualFoot={} snapshotOriginal={} snapshotHit={} snapshotTarget={} effSupportAnchor={} effLaunchStart={} effSupport={} effStart={} effTarget={} effPhase={} effVisualSource={} effProgress={}",
            side ?: "null",
            player?.level()?.gameTime ?: animController.getIkSamplingDebugLastGameTime() ?: Long.MIN_VALUE,
            animController.getIkSamplingDebugFrameIndex(),
            selectedTarget.source,
            projectedTopTarget?.projectionSource ?: "null",
            previousCachedTarget,
            selectedWorld,
            surfaceWorldTarget,
            projectedTopTarget?.projectionWorld,
            projectedTopTarget?.worldTarget,
            targetDelta,
            formatDebugScalar(targetForwardDot),
            playerPos,
            readVec3Value(bodyPathState?.get("start_ground")),
            readVec3Value(bodyPathState?.get("end_ground")),
            bodyPathState?.get("progress"),
            bodyPathState?.get("visual_foot"),
            footSnapshot?.originalBoneWorld,
            footSnapshot?.worldHitPoint,
            footSnapshot?.targetWorldPosition,
            readVec3Value(effectorState?.get("support_ground_anchor")),
            readVec3Value(effectorState?.get("launch_start_ground")),
            readVec3Value(effectorState?.get("support_ground")),
            readVec3Value(effectorState?.get("start_ground")),
            readVec3Value(effectorState?.get("target_ground")),
            effectorState?.get("phase"),
            effectorState?.get("visual_source"),
            effectorState?.get("visual_progress")
        )
    }

    /**
     * Calculate forward dot product to verify if target is positioned ahead of the entity along the body path.
     * 计算前向点乘值，验证前脚对应的世界坐标点是否位于角色沿体路径的前方。
     */
    private fun resolveStairFrontFootLockForwardDot(
        bodyPathState: Map<String, Any?>?,
        entityPos: Vec3?,
        targetWorld: Vec3?
    ): Double? {
        if (entityPos == null || targetWorld == null) {
            return null
        }
        val bodyStart = readVec3Value(bodyPathState?.get("start_ground")) ?: return null
        val bodyEnd = readVec3Value(bodyPathState?.get("end_ground")) ?: return null
        val dx = bodyEnd.x - bodyStart.x
        val dz = bodyEnd.z - bodyStart.z
        val length = sqrt(dx * dx + dz * dz)
        // A zero-length body segment has no forward direction, so no dot product is computed.
        if (!length.isFinite() || length <= 1.0E-4) {
            return null
        }
        // This is the signed planar distance of the target ahead of the entity along the body
        // direction. Body direction (1,0), entity at x=2 and target at x=5 give 3.0. A negative
        // value means the target is behind the entity.
        return ((targetWorld.x - entityPos.x) * dx + (targetWorld.z - entityPos.z) * dz) / length
    }

    /**
     * Check if vector values are mathematically finite (not NaN or Infinite).
     * 检查向量的数值空间是否合法（非 NaN 或无穷大）。
     */
    private fun isFiniteVec3(value: Vec3): Boolean {
        return value.x.isFinite() && value.y.isFinite() && value.z.isFinite()
    }

    /**
     * Check if mesh-recovery front-foot lock is active or blocked.
     * 检查网格恢复过程中前脚锁定是否处于活动或被暂停状态。
     */
    private fun isMeshRecoveryFrontFootLockActive(): Boolean {
        // A pause for input, a wait for a repress, or a restore pause each count as the lock being
        // active.
        if (meshCompRecoveryPausedForInput) {
            return true
        }
        if (readBooleanValue(getGraphParameter("spark.mesh_recovery.wait_repress"))) {
            return true
        }
        if (readBooleanValue(getGraphParameter("spark.mesh_recovery.restore_pause"))) {
            return true
        }
        return false
    }
}
