package cn.velvatec.gas.presets.stairs

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * A step found in front of an entity: its height above the feet ([stepDeltaY]), the planar
 * distance from the entity to the step's front edge ([edgeDistance]), the edge point and a point on
 * the step's top surface (world space), and the forward probe distance that was used.
 */
data class StairClimbDetection(
    val stepDeltaY: Double,
    val edgeDistance: Double,
    val stairEdgeWorld: Vec3,
    val topSurfaceWorld: Vec3,
    val forwardProbeUsed: Double,
)

/**
 * Looks for a step the entity can climb in its movement direction: the block collision boxes in
 * the strip swept [forwardProbe] blocks ahead of the entity's box whose top lies between
 * [minStepHeight] and [maxStepHeight] above the feet. The nearest such top (lowest on a tie) is the
 * step, provided the entity's box fits standing on it. A top that another box covers directly (the
 * face of a taller wall, not a surface to stand on) is an intermediate edge and only counts when
 * allowed.
 */
object StairClimbDetector {
    /** Where debug probes are drawn when a caller asks for debug output; none by default. */
    @Volatile
    var debugSink: StairClimbDebugSink? = null

    private const val EPSILON = 1.0e-4
    private const val TOP_SURFACE_INSET = 0.05

    /**
     * stepOverride replaces maxStepHeight only when it is finite and positive.
     */
    fun detect(
        entity: LivingEntity,
        level: Level,
        moveDirWorld: Vec3,
        forwardProbe: Double,
        minStepHeight: Double,
        maxStepHeight: Double,
        stepOverride: Double? = null,
        allowIntermediateEdgeCandidate: Boolean = true,
    ): StairClimbDetection? = probe(
        entity, level, moveDirWorld, forwardProbe, minStepHeight,
        stepOverride?.takeIf { it.isFinite() && it > 0.0 } ?: maxStepHeight,
        allowIntermediateEdgeCandidate, debug = false,
    )

    /**
     * This overload always allows intermediate edges and lets the caller ask for debug output.
     */
    fun detect(
        entity: LivingEntity,
        level: Level,
        moveDirection: Vec3,
        forwardDistance: Double,
        minStepHeight: Double,
        maxStepHeight: Double,
        debug: Boolean,
    ): StairClimbDetection? = probe(
        entity, level, moveDirection, forwardDistance, minStepHeight, maxStepHeight,
        allowIntermediateEdgeCandidate = true, debug = debug,
    )

    private fun probe(
        entity: LivingEntity,
        level: Level,
        moveDir: Vec3,
        forwardProbe: Double,
        minStepHeight: Double,
        maxStepHeight: Double,
        allowIntermediateEdgeCandidate: Boolean,
        debug: Boolean,
    ): StairClimbDetection? {
        val planarLength = sqrt(moveDir.x * moveDir.x + moveDir.z * moveDir.z)
        // A direction with no horizontal part, such as zero or straight up, gives no detection.
        if (!planarLength.isFinite() || planarLength <= EPSILON) return null
        // A NaN maxStepHeight fails the > test, so it also gives null.
        if (!forwardProbe.isFinite() || forwardProbe <= 0.0 || !(maxStepHeight > minStepHeight)) return null
        // The direction is flattened to unit length in XZ: (3, 5, 4) becomes (0.6, 0, 0.8).
        val dir = Vec3(moveDir.x / planarLength, 0.0, moveDir.z / planarLength)
        val box = entity.boundingBox
        val feetY = box.minY
        val pos = entity.position()
        val ahead = box.move(dir.x * forwardProbe, 0.0, dir.z * forwardProbe)
        // The strip starts EPSILON above the feet, so the floor the entity stands on is not a
        // candidate.
        val strip = AABB(
            min(box.minX, ahead.minX), feetY + EPSILON, min(box.minZ, ahead.minZ),
            max(box.maxX, ahead.maxX), feetY + maxStepHeight + EPSILON, max(box.maxZ, ahead.maxZ),
        )
        // Debug shapes are drawn only when debug is requested and a sink is set.
        val sink = if (debug) debugSink else null
        sink?.reset()
        sink?.box(strip, 0x80FFFF00.toInt())

        val boxes = level.getBlockCollisions(entity, strip).flatMap { it.toAabbs() }
        var best: Pair<AABB, Double>? = null
        for (candidate in boxes) {
            val rise = candidate.maxY - feetY
            // The upper bound has the same EPSILON slack as the strip's top.
            if (rise < minStepHeight || rise > maxStepHeight + EPSILON) continue
            // Covered means another box overlapping in XZ starts at or below this top and rises
            // above it, so this top lies under a wall.
            val covered = boxes.any { other ->
                other !== candidate && other.minY <= candidate.maxY + EPSILON && other.maxY > candidate.maxY + EPSILON &&
                    other.minX < candidate.maxX && other.maxX > candidate.minX &&
                    other.minZ < candidate.maxZ && other.maxZ > candidate.minZ
            }
            if (covered && !allowIntermediateEdgeCandidate) continue
            val distance = edgeDistance(pos, dir, candidate)
            // A candidate more than EPSILON behind the entity, or beyond the probe plus the box's
            // X width, is rejected.
            if (distance < -EPSILON || distance > forwardProbe + (box.maxX - box.minX)) continue
            val current = best
            // The nearest candidate wins; when distances are within EPSILON of each other, the
            // lower top wins.
            if (current == null || distance < current.second - EPSILON ||
                (abs(distance - current.second) <= EPSILON && candidate.maxY < current.first.maxY)
            ) {
                best = candidate to distance
            }
        }
        val (stepBox, distance) = best ?: return null
        val stepDeltaY = stepBox.maxY - feetY
        // The entity must fit standing on the step just past its edge.
        val standing = box.move(dir.x * (distance.coerceAtLeast(0.0) + TOP_SURFACE_INSET), stepDeltaY + EPSILON, dir.z * (distance.coerceAtLeast(0.0) + TOP_SURFACE_INSET))
        // The standing box is moved past the edge by the distance (floored at 0) plus the inset,
        // and raised by the step height plus EPSILON.
        if (!level.noCollision(entity, standing)) return null
        val edge = Vec3(pos.x + dir.x * distance, stepBox.maxY, pos.z + dir.z * distance)
        val top = edge.add(dir.x * TOP_SURFACE_INSET, 0.0, dir.z * TOP_SURFACE_INSET)
        sink?.box(stepBox, 0xFF00FF00.toInt())
        sink?.point(edge, 0.05, 0xFFFF0000.toInt())
        sink?.normal(top, Vec3(0.0, 1.0, 0.0), 0.25, 0xFF0000FF.toInt())
        return StairClimbDetection(
            stepDeltaY = stepDeltaY,
            edgeDistance = distance,
            stairEdgeWorld = edge,
            topSurfaceWorld = top,
            forwardProbeUsed = forwardProbe,
        )
    }

    /** Planar distance along [dir] from [pos] to where the forward ray enters [target] (XZ slabs). */
    private fun edgeDistance(pos: Vec3, dir: Vec3, target: AABB): Double {
        var tMin = Double.NEGATIVE_INFINITY
        var tMax = Double.POSITIVE_INFINITY
        var hits = true
        // Slab test on X and Z only; the step's height range is ignored.
        for (axis in 0..1) {
            val p = if (axis == 0) pos.x else pos.z
            val d = if (axis == 0) dir.x else dir.z
            val lo = if (axis == 0) target.minX else target.minZ
            val hi = if (axis == 0) target.maxX else target.maxZ
            // When the ray runs parallel to a slab, it can only hit if the start lies inside that
            // slab.
            if (abs(d) <= EPSILON) {
                if (p < lo || p > hi) hits = false
            } else {
                val t1 = (lo - p) / d
                val t2 = (hi - p) / d
                tMin = max(tMin, min(t1, t2))
                tMax = min(tMax, max(t1, t2))
            }
        }
        // If the start is already inside the box, tMin is negative and the clamp gives 0.
        if (hits && tMax >= tMin && tMax >= 0.0) return tMin.coerceAtLeast(0.0)
        // The ray passes beside the box (it is still under the entity's width): use the box's
        // nearest point projected onto the direction.
        val nx = pos.x.coerceIn(target.minX, target.maxX)
        val nz = pos.z.coerceIn(target.minZ, target.maxZ)
        // Example: start (0, 0), dir (1, 0), box x 2..3, z 1..2; the ray misses on Z, and this
        // gives 2*1 + 1*0 = 2. A box behind gives a negative value.
        return (nx - pos.x) * dir.x + (nz - pos.z) * dir.z
    }
}
