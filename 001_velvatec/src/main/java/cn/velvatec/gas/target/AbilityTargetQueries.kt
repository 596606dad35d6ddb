/*
 * Collects target entities for abilities by querying the level inside an axis-aligned box, which
 * is either centered on a point, stretched over a segment, or laid along the owner's body facing.
 * Every public query keeps only live entities, leaving out the owner unless includeOwner is set.
 * It then sorts them by squared distance to a reference point, keeps at most maxTargets (but never
 * fewer than one as the cap), and wraps each as an EntityTarget inside an EntityList. Box sizing
 * is shared through the private helpers below.
 */
package cn.velvatec.gas.target

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.sin

object AbilityTargetQueries {
    fun overlapEntities(
        owner: Entity?,
        center: Vec3,
        radius: Double,
        halfExtents: Vec3 = Vec3.ZERO,
        livingOnly: Boolean = true,
        includeOwner: Boolean = false,
        maxTargets: Int = Int.MAX_VALUE,
    ): AbilityTargetData.EntityList {
        // Without an owner there is no level to query, so a null owner yields an empty list rather
        // than an error.
        val level: Level = owner?.level() ?: return AbilityTargetData.EntityList(emptyList())
        val box = overlapBox(center, radius, halfExtents)
        // A zero or negative maxTargets is raised to 1, so a caller cannot ask for no targets this
        // way.
        val limit = maxTargets.coerceAtLeast(1)
        val candidates =
            if (livingOnly) {
                level.getEntitiesOfClass(LivingEntity::class.java, box) {
                    // Owner exclusion compares entity ids, so the owner is skipped even when it
                    // lies inside the box.
                    it.isAlive && (includeOwner || it.id != owner.id)
                }
            } else {
                level.getEntities(null, box) {
                    it.isAlive && (includeOwner || it.id != owner.id)
                }
            }
        return AbilityTargetData.EntityList(
            candidates
                .sortedBy { it.distanceToSqr(center) }
                .take(limit)
                .map { AbilityTargetData.EntityTarget(it) },
        )
    }

    fun sweptOverlapEntities(
        owner: Entity?,
        from: Vec3,
        to: Vec3,
        radius: Double,
        halfExtents: Vec3 = Vec3.ZERO,
        livingOnly: Boolean = true,
        includeOwner: Boolean = false,
        maxTargets: Int = Int.MAX_VALUE,
    ): AbilityTargetData.EntityList {
        val level: Level = owner?.level() ?: return AbilityTargetData.EntityList(emptyList())
        val half = resolvedHalfExtents(radius, halfExtents)
        // The box spans both endpoints plus the half extents: from (0,0,0) to (4,0,0) with radius
        // 1 gives x -1..5, y -1..1, z -1..1.
        val box =
            AABB(
                minOf(from.x, to.x) - half.x,
                minOf(from.y, to.y) - half.y,
                minOf(from.z, to.z) - half.z,
                maxOf(from.x, to.x) + half.x,
                maxOf(from.y, to.y) + half.y,
                maxOf(from.z, to.z) + half.z,
            )
        val limit = maxTargets.coerceAtLeast(1)
        val candidates =
            if (livingOnly) {
                level.getEntitiesOfClass(LivingEntity::class.java, box) {
                    it.isAlive && (includeOwner || it.id != owner.id)
                }
            } else {
                level.getEntities(null, box) {
                    it.isAlive && (includeOwner || it.id != owner.id)
                }
            }
        return AbilityTargetData.EntityList(
            candidates
                .sortedBy { it.distanceToSqr(to) }
                .take(limit)
                .map { AbilityTargetData.EntityTarget(it) },
        )
    }

    fun traceForwardLivingTargets(
        owner: LivingEntity,
        range: Double,
        radius: Double,
        maxTargets: Int = Int.MAX_VALUE,
        includeOwner: Boolean = false,
    ): AbilityTargetData.EntityList {
        // Direction comes from the body rotation and ignores the head pitch, so the trace stays
        // horizontal.
        val forward = bodyForward(owner)
        val origin = owner.position()
        val box = forwardTraceBox(origin, forward, range, radius)
        val limit = maxTargets.coerceAtLeast(1)
        val candidates =
            owner.level().getEntitiesOfClass(LivingEntity::class.java, box) {
                it.isAlive && (includeOwner || it.id != owner.id)
            }
        // Here the ranking is by distance to the owner itself, so the nearest targets along the
        // trace are kept first.
        val sorted = candidates.sortedBy { it.distanceToSqr(owner) }
        return AbilityTargetData.EntityList(sorted.take(limit).map { AbilityTargetData.EntityTarget(it) })
    }

    private fun overlapBox(
        center: Vec3,
        radius: Double,
        halfExtents: Vec3,
    ): AABB {
        val half = resolvedHalfExtents(radius, halfExtents)
        return AABB(
            center.x - half.x,
            center.y - half.y,
            center.z - half.z,
            center.x + half.x,
            center.y + half.y,
            center.z + half.z,
        )
    }

    // A zero half-extents vector falls back to a cube of the given radius.
    private fun resolvedHalfExtents(
        radius: Double,
        halfExtents: Vec3,
    ): Vec3 {
        // Components are made positive, so (-2,0,0) gives half extents (2,0,0), which is a box
        // with no thickness in y or z.
        val useVector = halfExtents.lengthSqr() > 0.0
        return Vec3(
            if (useVector) kotlin.math.abs(halfExtents.x) else radius,
            if (useVector) kotlin.math.abs(halfExtents.y) else radius,
            if (useVector) kotlin.math.abs(halfExtents.z) else radius,
        )
    }

    private fun bodyForward(owner: LivingEntity): Vec3 {
        // Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0), matching the game's facing convention
        // where 0 degrees looks toward +z.
        val yaw = Math.toRadians(owner.yBodyRot.toDouble())
        return Vec3(-sin(yaw), 0.0, cos(yaw)).normalize()
    }

    private fun forwardTraceBox(
        origin: Vec3,
        forward: Vec3,
        range: Double,
        radius: Double,
    ): AABB {
        // Example: range 10, radius 1, facing +z from z=0. The center is at z=5 and the cube spans
        // z 4..6. Expanding by 5 both ways gives z -1..11, so the whole path from the owner to the
        // end of the range is covered.
        val center = origin.add(forward.scale(range * 0.5))
        val box =
            AABB(
                center.x - radius,
                center.y - radius,
                center.z - radius,
                center.x + radius,
                center.y + radius,
                center.z + radius,
            )
        // expandTowards grows only the side the vector points to, so two opposite calls are needed
        // to stretch both ends.
        return box.expandTowards(forward.scale(range * 0.5)).expandTowards(forward.scale(-range * 0.5))
    }
}
