/*
 * Hands vanilla mob navigation paths to the locomotion driver when the mob's animation controller
 * runs a parallel graph whose root-motion policy owns planar movement. activate stores a sanitized
 * speed per mob UUID after cancelling any PathService path. Each updateBeforeAnimation call then
 * rebuilds the remaining waypoints from the vanilla Path, picks a point about 1.75 blocks ahead
 * along them and requests a walk or sprint toward it. The map entry is dropped when the path ends,
 * no target is left, ownership is lost, or stop or remove runs, so later updates do nothing until
 * activate runs again.
 */
package cn.velvatec.npc.ai.navigation.vanilla

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.playback.controller.AnimationPlaybackMode
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.ai.navigation.PathService
import cn.velvatec.npc.ai.navigation.following.NpcLocomotionDriver
import cn.velvatec.npc.ai.navigation.following.NpcLocomotionGait
import cn.velvatec.npc.ai.navigation.following.NpcLocomotionRequest

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

import net.minecraft.util.Mth
import net.minecraft.world.entity.Mob
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.phys.Vec3

/** Drives vanilla navigation paths through the root-motion-owned locomotion driver. */
object NpcVanillaNavigationRootMotionBridge {
    /**
     * Tolerance for horizontal distances and segment parameters; it is squared wherever squared
     * distances are compared.
     */
    private const val HORIZONTAL_EPSILON = 1.0e-6
    private const val LOOKAHEAD_DISTANCE = 1.75
    /**
     * A sanitized multiplier at or above this picks SPRINT even when the mob is not sprinting: 1.3
     * sprints, 1.25 walks.
     */
    private const val SPRINT_SPEED_MULTIPLIER_THRESHOLD = 1.3
    private const val MIN_SPEED_MULTIPLIER = 0.1
    private const val MAX_SPEED_MULTIPLIER = 3.0

    /**
     * Per-mob bridge state; an entry's presence in the map is what lets updateBeforeAnimation act.
     */
    private data class Active(
        val speedMultiplier: Double,
    )

    /**
     * Start point of the lookahead walk and the index of the first waypoint still ahead of it.
     */
    private data class PathCursor(
        val position: Vec3,
        val nextWaypointIndex: Int,
    )

    /**
     * Closest XZ point on a segment and its parameter t, clamped to [0, 1].
     */
    private data class SegmentProjection(
        val point: Vec3,
        val t: Double,
    )

    private val active = ConcurrentHashMap<UUID, Active>()

    @JvmStatic
    fun activate(mob: Mob, speedMultiplier: Double) {
        /**
         * An invalid speed returns before the cancel, so an existing custom path and map entry
         * stay as they were.
         */
        if (mob.level().isClientSide || mob.isRemoved) return
        val sanitizedSpeed = sanitizeSpeedMultiplier(speedMultiplier) ?: return
        /**
         * Cancelled before the ownership check, so a custom path is dropped even in passthrough.
         */
        val customPathCancelled = PathService.cancelByEntityId(mob.uuid)
        if (!rootMotionOwnsPlanarMovement(mob)) {
            // The mob stays on vanilla movement and any earlier entry is cleared.
            active.remove(mob.uuid)
            DbeNpc.LOGGER.debug(
                "npc.vanilla_nav_root_motion_bridge passthrough npc={} speedMultiplier={} customPathCancelled={} reason=not_root_motion_planar_owner",
                mob.uuid, sanitizedSpeed, customPathCancelled,
            )
            return
        }
        active[mob.uuid] = Active(speedMultiplier = sanitizedSpeed)
        DbeNpc.LOGGER.debug(
            "npc.vanilla_nav_root_motion_bridge activate npc={} speedMultiplier={} customPathCancelled={}",
            mob.uuid, sanitizedSpeed, customPathCancelled,
        )
    }

    @JvmStatic
    fun stop(mob: Mob, reason: String) {
        if (mob.level().isClientSide) return
        active.remove(mob.uuid)
        PathService.cancelByEntityId(mob.uuid)
        // Animation is stopped only while root motion still owns planar movement.
        NpcLocomotionDriver.getOrCreate(mob).stop(
            reason = reason,
            stopAnimation = rootMotionOwnsPlanarMovement(mob),
        )
        DbeNpc.LOGGER.debug("npc.vanilla_nav_root_motion_bridge stop npc={} reason={}", mob.uuid, reason)
    }

    @JvmStatic
    fun remove(mob: Mob) {
        // Unlike stop, this has no client-side check and does not cancel PathService paths.
        active.remove(mob.uuid)
        NpcLocomotionDriver.remove(mob)
    }

    @JvmStatic
    fun updateBeforeAnimation(mob: Mob) {
        if (mob.level().isClientSide || mob.isRemoved) return
        val state = active[mob.uuid] ?: return
        val navigation = mob.navigation
        val path = navigation.path
        // Finished or missing paths release the driver's path and clear the entry.
        if (navigation.isDone || path == null || path.isDone) {
            releaseAndForget(mob, "vanilla_nav_done")
            return
        }
        // Ownership can change mid-path; the driver is stopped without stopping the animation, and
        // no path release is sent.
        if (!rootMotionOwnsPlanarMovement(mob)) {
            active.remove(mob.uuid)
            NpcLocomotionDriver.getOrCreate(mob).stop(
                reason = "vanilla_nav_not_root_motion_planar_owner",
                stopAnimation = false,
            )
            return
        }

        val currentPosition = mob.position()
        val waypoints = pathWaypoints(mob, path)
        val intent = resolveIntent(
            currentPosition = currentPosition,
            waypoints = waypoints,
            speedMultiplier = state.speedMultiplier,
            sprinting = mob.isSprinting,
        ) ?: run {
            releaseAndForget(mob, "vanilla_nav_no_target")
            return
        }

        NpcLocomotionDriver.getOrCreate(mob).requestPathMove(
            NpcLocomotionRequest(
                target = intent.target,
                desiredVelocity = intent.desiredVelocity,
                desiredYawDeg = intent.desiredYawDeg,
                gait = intent.gait,
                speedMultiplier = intent.speedMultiplier,
                rootMotionPlanar = true,
            ),
        )
    }

    /**
     * Returns null for an invalid speed, no lookahead target, or a target within epsilon
     * horizontally. Velocity is the unit XZ direction times the gait's normalizedSpeed; the
     * multiplier is passed along separately rather than scaled in.
     */
    internal fun resolveIntent(
        currentPosition: Vec3,
        waypoints: List<Vec3>,
        speedMultiplier: Double,
        sprinting: Boolean,
        lookaheadDistance: Double = LOOKAHEAD_DISTANCE,
    ): VanillaNavigationRootMotionIntent? {
        val sanitizedSpeed = sanitizeSpeedMultiplier(speedMultiplier) ?: return null
        val target = selectLookaheadTarget(currentPosition, waypoints, lookaheadDistance) ?: return null
        val dx = target.x - currentPosition.x
        val dz = target.z - currentPosition.z
        val horizontalDistance = hypot(dx, dz)
        if (horizontalDistance <= HORIZONTAL_EPSILON) return null

        val shouldSprint = sprinting || sanitizedSpeed >= SPRINT_SPEED_MULTIPLIER_THRESHOLD
        val gait = if (shouldSprint) NpcLocomotionGait.SPRINT else NpcLocomotionGait.WALK
        val moveSpeed = gait.normalizedSpeed
        // Yaw is atan2(-dx, dz) in degrees, so a target straight along +z gives 0 and one along +x
        // gives -90.
        return VanillaNavigationRootMotionIntent(
            target = target,
            desiredVelocity = Vec3(
                dx / horizontalDistance * moveSpeed,
                0.0,
                dz / horizontalDistance * moveSpeed,
            ),
            desiredYawDeg = Mth.wrapDegrees(Math.toDegrees(atan2(-dx, dz)).toFloat()),
            gait = gait,
            speedMultiplier = sanitizedSpeed,
        )
    }

    /**
     * Positions from the path's next node onward, plus the target block's center unless a waypoint
     * already lies on it horizontally; a path with no nodes yields only that center.
     */
    private fun pathWaypoints(mob: Mob, path: Path): List<Vec3> {
        val count = path.nodeCount
        if (count <= 0) return listOf(Vec3.atCenterOf(path.target))
        // Clamped so an index past the end still keeps the last node.
        val startIndex = path.nextNodeIndex.coerceIn(0, count - 1)
        val waypoints = ArrayList<Vec3>(count - startIndex + 1)
        for (index in startIndex until count) {
            waypoints.add(path.getEntityPosAtNode(mob, index))
        }
        val target = Vec3.atCenterOf(path.target)
        // Compared in XZ only, so a node at a different height still counts as the target.
        if (waypoints.none { horizontalDistanceSqr(it, target) <= HORIZONTAL_EPSILON * HORIZONTAL_EPSILON }) {
            waypoints.add(target)
        }
        return waypoints
    }

    /**
     * Walks the waypoints from the cursor, using up lookaheadDistance segment by segment. With
     * segments 1.0 and 2.0 and lookahead 1.75, 0.75 remains on the second segment, so t = 0.375. Y
     * comes from the segment end. A path shorter than the lookahead returns its last waypoint; a
     * path with only degenerate segments returns null.
     */
    private fun selectLookaheadTarget(
        currentPosition: Vec3,
        waypoints: List<Vec3>,
        lookaheadDistance: Double,
    ): Vec3? {
        if (waypoints.isEmpty()) return null
        // A lone waypoint is returned unless the mob already stands on it.
        if (waypoints.size == 1) {
            val target = waypoints.single()
            return target.takeIf { horizontalDistance(currentPosition, it) > HORIZONTAL_EPSILON }
        }

        val cursor = firstSegmentCursor(currentPosition, waypoints)
        var remainingDistance = lookaheadDistance
        var previous = cursor.position
        var finalWaypoint: Vec3? = null
        for (index in cursor.nextWaypointIndex until waypoints.size) {
            val current = waypoints[index]
            val segmentDistance = horizontalDistance(previous, current)
            // Zero-length segments consume no distance and are skipped.
            if (segmentDistance <= HORIZONTAL_EPSILON) {
                previous = current
                continue
            }
            if (segmentDistance >= remainingDistance) {
                val t = (remainingDistance / segmentDistance).coerceIn(0.0, 1.0)
                return Vec3(
                    Mth.lerp(t, previous.x, current.x),
                    current.y,
                    Mth.lerp(t, previous.z, current.z),
                )
            }
            remainingDistance -= segmentDistance
            previous = current
            finalWaypoint = current
        }
        return finalWaypoint
    }

    // Starts the walk from the current position when it lies behind the first waypoint, otherwise from its projection onto the first segment.
    private fun firstSegmentCursor(currentPosition: Vec3, waypoints: List<Vec3>): PathCursor {
        val start = waypoints[0]
        val end = waypoints[1]
        val projection = projectToHorizontalSegment(currentPosition, start, end)
        // The mob is past the start, so the walk begins on the first segment.
        if (projection.t > HORIZONTAL_EPSILON) {
            return PathCursor(projection.point, nextWaypointIndex = 1)
        }
        val dx = end.x - start.x
        val dz = end.z - start.z
        val currentDx = currentPosition.x - start.x
        val currentDz = currentPosition.z - start.z
        // A zero-length first segment makes this dot product 0, so the walk starts at the current
        // position from waypoint 0.
        val currentBehindStart = currentDx * dx + currentDz * dz <= 0.0
        return if (currentBehindStart) PathCursor(currentPosition, nextWaypointIndex = 0)
        else PathCursor(projection.point, nextWaypointIndex = 1)
    }

    /**
     * t is the dot product divided by the squared segment length, clamped to [0, 1]. A zero-length
     * segment gives t = 0. Y is interpolated as well.
     */
    private fun projectToHorizontalSegment(point: Vec3, start: Vec3, end: Vec3): SegmentProjection {
        val dx = end.x - start.x
        val dz = end.z - start.z
        val denominator = dx * dx + dz * dz
        val t = if (denominator <= HORIZONTAL_EPSILON * HORIZONTAL_EPSILON) 0.0
        else ((point.x - start.x) * dx + (point.z - start.z) * dz).div(denominator).coerceIn(0.0, 1.0)
        return SegmentProjection(
            point = Vec3(
                Mth.lerp(t, start.x, end.x),
                Mth.lerp(t, start.y, end.y),
                Mth.lerp(t, start.z, end.z),
            ),
            t = t,
        )
    }

    /**
     * Used for normal path completion, unlike the ownership-loss branch in updateBeforeAnimation,
     * which stops the driver.
     */
    private fun releaseAndForget(mob: Mob, reason: String) {
        active.remove(mob.uuid)
        NpcLocomotionDriver.getOrCreate(mob).releasePath(
            reason = reason,
            rootMotionPlanar = true,
        )
        DbeNpc.LOGGER.debug("npc.vanilla_nav_root_motion_bridge release npc={} reason={}", mob.uuid, reason)
    }

    private fun rootMotionOwnsPlanarMovement(mob: Mob): Boolean {
        // Requires an AnimationAnimatable in PARALLEL_GRAPH mode whose root-motion runtime policy
        // owns planar movement.
        val animatable = mob as? AnimationAnimatable<*> ?: return false
        val controller = animatable.animController
        if (controller.mode != AnimationPlaybackMode.PARALLEL_GRAPH) return false
        return controller.rootMotionConfig.runtimePolicy.ownsPlanarMovement
    }

    private fun sanitizeSpeedMultiplier(speedMultiplier: Double): Double? {
        // NaN, infinities, zero and negative values are rejected; otherwise 5.0 becomes 3.0 and
        // 0.05 becomes 0.1.
        if (!speedMultiplier.isFinite() || speedMultiplier <= 0.0) return null
        return speedMultiplier.coerceIn(MIN_SPEED_MULTIPLIER, MAX_SPEED_MULTIPLIER)
    }

    private fun horizontalDistance(a: Vec3, b: Vec3): Double = sqrt(horizontalDistanceSqr(a, b))

    private fun horizontalDistanceSqr(a: Vec3, b: Vec3): Double {
        val dx = a.x - b.x
        val dz = a.z - b.z
        return dx * dx + dz * dz
    }
}
