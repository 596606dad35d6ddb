package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import java.util.Locale
import kotlin.math.abs
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger

/**
 * The latch fields are volatile so each one is seen individually; they are written one by one, so
 * a reader may see a mix of old and new values.
 */
open class GraphAnimationController {
    private val animController: AnimationPlaybackController
    private val logger: Logger
    @Volatile
    private var meshCompRecoveryLatchedPathVersion: Long = Long.MIN_VALUE
    @Volatile
    private var meshCompRecoveryLatchedPath: List<Map<String, Any?>> = emptyList()
    @Volatile
    private var meshCompRecoveryLatchedStartGround: Vec3? = null
    @Volatile
    private var meshCompRecoveryLatchedEndGround: Vec3? = null
    @Volatile
    private var meshCompRecoveryLatchedVisualFoot: String? = null
    @Volatile
    private var meshCompRecoveryLatchedFrontEffectorId: String? = null
    @Volatile
    private var meshCompRecoveryLatchedRearEffectorId: String? = null
    @Volatile
    private var meshCompRecoveryLatchedAssignmentGeneration: Long? = null
    @Volatile
    private var meshCompRecoveryLatchedAssignmentReason: String? = null
    @Volatile
    private var meshCompRecoveryLatchedEdgeDistance: Double? = null

    private fun captureMeshRecoveryBodyPathLatchFromGraph() {
        val path = readPathValue(getGraphParameter("spark.stair_path.path"))
        val pathVersion = readLongValue(getGraphParameter("spark.stair_path.path_version"))
        val startGround = readVec3Value(getGraphParameter("spark.stair_path.start_ground"))
        val endGround = readVec3Value(getGraphParameter("spark.stair_path.end_ground"))
        // Each field is overwritten only when the graph supplies a usable value, so a missing
        // parameter keeps the earlier latched value instead of erasing it.
        if (path.isNotEmpty()) {
            meshCompRecoveryLatchedPath = path
        }
        if (pathVersion != null) {
            meshCompRecoveryLatchedPathVersion = pathVersion
        }
        if (startGround != null && isFiniteVec3(startGround)) {
            meshCompRecoveryLatchedStartGround = startGround
        }
        if (endGround != null && isFiniteVec3(endGround)) {
            meshCompRecoveryLatchedEndGround = endGround
        }
        normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.visual_foot")))?.let {
            meshCompRecoveryLatchedVisualFoot = it
        }
        (
            normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.assignment.front_effector_id")))
                ?: normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.front_effector_id")))
        )?.let {
            meshCompRecoveryLatchedFrontEffectorId = it
        }
        (
            normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.assignment.rear_effector_id")))
                ?: normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.rear_effector_id")))
        )?.let {
            meshCompRecoveryLatchedRearEffectorId = it
        }
        readLongValue(getGraphParameter("spark.stair_path.assignment.generation"))?.let {
            meshCompRecoveryLatchedAssignmentGeneration = it
        }
        readStringValue(getGraphParameter("spark.stair_path.assignment.reason"))?.let {
            meshCompRecoveryLatchedAssignmentReason = it
        }
        readDoubleValue(getGraphParameter("spark.stair_path.edge_distance"))?.let {
            // abs(x) <= MAX_VALUE is false for NaN and both infinities, so only finite distances
            // are latched.
            if (abs(it) <= Double.MAX_VALUE) {
                meshCompRecoveryLatchedEdgeDistance = it
            }
        }
    }

    private fun clearMeshRecoveryBodyPathLatch() {
        meshCompRecoveryLatchedPathVersion = Long.MIN_VALUE
        meshCompRecoveryLatchedPath = emptyList()
        meshCompRecoveryLatchedStartGround = null
        meshCompRecoveryLatchedEndGround = null
        meshCompRecoveryLatchedVisualFoot = null
        meshCompRecoveryLatchedFrontEffectorId = null
        meshCompRecoveryLatchedRearEffectorId = null
        meshCompRecoveryLatchedAssignmentGeneration = null
        meshCompRecoveryLatchedAssignmentReason = null
        meshCompRecoveryLatchedEdgeDistance = null
        clearStairRearFootLockLatch()
    }

    /**
     * Each latched getter rechecks distance usability, so a read can clear the whole latch as a
     * side effect.
     */
    private fun meshRecoveryLatchedPathVersionOrNull(): Long? =
        meshCompRecoveryLatchedPathVersion.takeIf {
            it != Long.MIN_VALUE && isMeshRecoveryBodyPathLatchUsableForCurrentEntity()
        }

    private fun meshRecoveryLatchedPathOrEmpty(): List<Map<String, Any?>> =
        meshCompRecoveryLatchedPath
            .takeIf { it.isNotEmpty() && isMeshRecoveryBodyPathLatchUsableForCurrentEntity() }
            .orEmpty()

    private fun meshRecoveryLatchedStartGroundOrNull(): Vec3? =
        meshCompRecoveryLatchedStartGround?.takeIf { isMeshRecoveryBodyPathLatchUsableForCurrentEntity() }

    private fun meshRecoveryLatchedEndGroundOrNull(): Vec3? =
        meshCompRecoveryLatchedEndGround?.takeIf { isMeshRecoveryBodyPathLatchUsableForCurrentEntity() }

    // Clears the latch and returns false when the entity is too far from the latched path.
    private fun isMeshRecoveryBodyPathLatchUsableForCurrentEntity(): Boolean {
        // Nothing was latched, so there is nothing to validate or clear; this path returns false
        // without touching any state.
        if (
            meshCompRecoveryLatchedPath.isEmpty() &&
            meshCompRecoveryLatchedStartGround == null &&
            meshCompRecoveryLatchedEndGround == null
        ) {
            return false
        }
        // A non-living animatable cannot be distance-checked, so the latch is kept usable rather
        // than cleared.
        val entity = getAnimatable().animatable as? LivingEntity ?: return true
        val entityPos = entity.position()
        // A NaN or infinite position gives no meaningful distance; the latch is kept instead of
        // being cleared on bad input.
        if (!isFiniteVec3(entityPos)) {
            return true
        }
        val pathPointCandidates = meshCompRecoveryLatchedPath.mapNotNull(::readStairPathPointWorld)
        // Explicit start/end ground values win; the first and last readable path points are the
        // fallback when those are missing or non-finite.
        val pathStart = meshCompRecoveryLatchedStartGround
            ?.takeIf(::isFiniteVec3)
            ?: pathPointCandidates.firstOrNull()?.takeIf(::isFiniteVec3)
        val pathEnd = meshCompRecoveryLatchedEndGround
            ?.takeIf(::isFiniteVec3)
            ?: pathPointCandidates.lastOrNull()?.takeIf(::isFiniteVec3)
        // 0.85 is the planar distance limit passed to the rejection check; the trace below prints
        // the same constant so the log matches the rule.
        if (!shouldRejectLatchedStairBodyPathByDistance(entityPos, pathStart, pathEnd, 0.85)) {
            return true
        }
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                "[StairBodyPathLatch] side={} id={} tick={} frame={} action=clear reason=stale_distance pathVersion={} entityPos={} pathStart={} pathEnd={} maxPlanarDistance={}",
                if (entity.level().isClientSide) "CLIENT" else "SERVER",
                entity.id,
                entity.level().gameTime,
                animController.ikSamplingDebugFrameIndex,
                meshCompRecoveryLatchedPathVersion,
                entityPos,
                pathStart,
                pathEnd,
                String.format(Locale.ROOT, "%.4f", 0.85),
            )
        }
        // Clearing here also drops the rear foot lock latch, and the two calls after it reset the
        // other stair recovery state, so a stale path cannot leave foot locks behind.
        clearMeshRecoveryBodyPathLatch()
        clearStairFrontFootRecoveryLockState()
        clearStairRearRecoveryTargetLatch()
        return false
    }
}
