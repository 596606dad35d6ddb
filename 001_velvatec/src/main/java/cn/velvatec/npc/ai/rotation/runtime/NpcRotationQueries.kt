/*
 * Answers orientation questions about any entity: its body yaw, whether a point lies inside a view
 * cone, and which side of the entity the point is on. For BlankNpcEntity, yaws come from
 * RotationEntityExecutor's current snapshot instead of the entity's fields. For other entities, a
 * non-finite yaw falls back to 0. Side queries are ordered canSee checks with fixed cone widths
 * and offsets.
 */
package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.tools.util.Side
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import kotlin.math.cos

internal object NpcRotationQueries {
    fun bodyYaw(entity: Entity?): Float {
        if (entity == null) return 0.0f
        if (entity is BlankNpcEntity) {
            return RotationEntityExecutor.snapshot(entity).current.bodyYaw
        }
        return if (entity is LivingEntity && entity.yBodyRot.isFinite()) {
            entity.yBodyRot
        } else {
            finiteOrFallback(entity.yRot, 0.0f)
        }
    }

    fun canSee(entity: Entity?, targetPos: Vec3?, rangeDegrees: Double, rotateY: Float): Boolean {
        if (entity == null || targetPos == null || rangeDegrees.isFinite().not()) {
            return false
        }

        val offset = targetPos.subtract(entity.position())
        // A target at nearly the entity's own position counts as seen, which also avoids
        // normalizing a zero vector.
        if (offset.lengthSqr() <= 1.0e-7) {
            return true
        }

        // Pitch 0 keeps the look vector horizontal, but the offset keeps its vertical part, so
        // height difference lowers the dot product.
        val lookVec = Vec3.directionFromRotation(0.0f, yaw(entity))
            .yRot(Math.toRadians(rotateY.toDouble()).toFloat())
        val dot = lookVec.normalize().dot(offset.normalize())
        // The cone is centered on the look vector, so half the range is the angle limit; for
        // example, 135 gives cos(67.5°) ≈ 0.383.
        val cosThreshold = cos(Math.toRadians(rangeDegrees / 2.0))
        return dot > cosThreshold
    }

    fun targetSide(entity: Entity?, targetPos: Vec3?): Side =
        when {
            // The cones (135+45+135+45 degrees) tile the circle. A target exactly on a boundary,
            // or directly above or below, fails the strict test and ends as FRONT.
            canSee(entity, targetPos, 135.0, 0.0f) -> Side.FRONT
            canSee(entity, targetPos, 45.0, 90.0f) -> Side.LEFT
            canSee(entity, targetPos, 135.0, 180.0f) -> Side.BACK
            canSee(entity, targetPos, 45.0, 270.0f) -> Side.RIGHT
            else -> Side.FRONT
        }

    fun lateralSide(entity: Entity?, targetPos: Vec3?, invert: Boolean): Side =
        when {
            // Two 180-degree halves centered at 90 and 270 degrees. A point exactly ahead or
            // behind lies in neither and yields RIGHT, whatever invert is.
            canSee(entity, targetPos, 180.0, 90.0f) -> if (!invert) Side.LEFT else Side.RIGHT
            canSee(entity, targetPos, 180.0, 270.0f) -> if (!invert) Side.RIGHT else Side.LEFT
            else -> Side.RIGHT
        }

    private fun yaw(entity: Entity): Float =
        if (entity is BlankNpcEntity) {
            RotationEntityExecutor.snapshot(entity).current.rootYaw
        } else {
            finiteOrFallback(entity.yRot, 0.0f)
        }

    private fun finiteOrFallback(value: Float, fallback: Float): Float =
        if (value.isFinite()) value else fallback
}
