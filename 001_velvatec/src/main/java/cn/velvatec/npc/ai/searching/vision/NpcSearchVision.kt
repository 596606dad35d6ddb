/*
 * Estimates how much of a target an NPC can see by casting block-collider rays from the NPC's eye
 * to sample points on the target, then turns the results into visibility counts and correction
 * values. sampleLayout builds the points: twelve for living targets, placed by the target's body
 * yaw, and just the entity position otherwise. traceSamples clips one ray per point, on server
 * levels only. visibleRayCount, isVisible and occlusionCorrection each run a fresh trace, while
 * distanceCorrection needs no rays. The object keeps no state between calls.
 */
package cn.velvatec.npc.ai.searching.vision

import cn.velvatec.npc.ai.rotation.runtime.NpcRotationApi
import cn.velvatec.npc.entity.BlankNpcEntity
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import net.minecraft.server.level.ServerLevel
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

object NpcSearchVision {
    private const val DISTANCE_SCALE = 0.5
    /**
     * Example: at distance 30 the value is clamped to 24 and scaled to 12, so the correction never
     * exceeds 12.
     */
    private const val DISTANCE_MAX = 24.0
    private const val INNER_SIDE_RATIO = 0.3
    /**
     * Measured from the center against the full box width, so 0.75 puts the outer columns beyond
     * the box edge (half-width is 0.5): for width 0.6 the inner offset is 0.18 and the outer
     * offset is 0.45.
     */
    private const val OUTER_SIDE_RATIO = 0.75
    /**
     * Height fractions are measured upward from the bottom of the bounding box.
     */
    private const val HEIGHT_UPPER_RATIO = 0.82
    private const val HEIGHT_MIDDLE_RATIO = 0.52
    private const val HEIGHT_LOWER_RATIO = 0.22

    /**
     * One ray. `blocked` is true only when the clip hit a block; a missing point yields from == to
     * and not blocked.
     */
    data class TraceSample(
        val from: Vec3,
        val to: Vec3,
        val blocked: Boolean,
    )

    /**
     * The offsets are horizontal vectors added to the center; for non-living targets they are all
     * zero and `points` holds only the center.
     */
    data class SampleLayout(
        val center: Vec3,
        val samplingYaw: Float,
        val leftOffset: Vec3,
        val rightOffset: Vec3,
        val outerLeftOffset: Vec3,
        val outerRightOffset: Vec3,
        val points: Array<Vec3?>,
    )

    fun isVisible(
        npc: BlankNpcEntity?,
        target: Entity?,
    ): Boolean = visibleRayCount(npc, target) > 0

    /**
     * 返回未被遮挡的射线数量；无法采样时返回 -1。
     */
    fun visibleRayCount(
        npc: BlankNpcEntity?,
        target: Entity?,
    ): Int {
        val samples = traceSamples(npc, target)
        // Null samples (null input or a non-server level) and an empty array both give -1, which
        // isVisible treats as not visible because it requires a count above 0.
        return if (samples.isNullOrEmpty()) {
            -1
        } else {
            var visible = 0
            var blocked = 0

            // A null slot is counted with the blocked rays here, so it never adds to the visible
            // count.
            samples.forEach { sample ->
                if (sample == null || sample.blocked) {
                    blocked++
                } else {
                    visible++
                }
            }

            visible
        }
    }

    /**
     * 距离修正：距离截断到 [DISTANCE_MAX] 后按 [DISTANCE_SCALE] 缩放并取整。
     */
    fun distanceCorrection(
        npc: BlankNpcEntity?,
        target: Entity?,
    ): Int {
        if (npc == null || target == null) {
            return 0
        }

        val distance = npc.distanceTo(target).toDouble()
        val clamped = distance.coerceIn(0.0, DISTANCE_MAX)

        // Math.rint rounds halves to even: a distance of 9 gives 4.5, which becomes 4, not 5.
        return Math.rint(clamped * DISTANCE_SCALE).toInt()
    }

    /**
     * 遮挡修正：按被遮挡的射线数量分档给出修正值。
     */
    fun occlusionCorrection(
        npc: BlankNpcEntity?,
        target: Entity?,
    ): Int {
        // When there are no samples the correction is 0. Null entries do not count as blocked
        // here, unlike in visibleRayCount.
        val blockedRays = traceSamples(npc, target)?.count { it?.blocked == true } ?: return 0

        return when {
            // Tiers: 1 blocked ray gives 4, 2 give 8, and 3 or more give 12. For example, 5
            // blocked out of 12 still gives 12.
            blockedRays <= 0 -> 0
            blockedRays == 1 -> 4
            blockedRays == 2 -> 8
            else -> 12
        }
    }

    fun traceSamples(
        npc: BlankNpcEntity?,
        target: Entity?,
    ): Array<TraceSample?>? {
        // Tracing runs only against a ServerLevel; on a client level the result is null.
        if (npc == null || target == null || npc.level() !is ServerLevel) {
            return null
        }

        val from = npc.eyePosition
        val points = samplePoints(target)
        // The samples array stays index-aligned with the points array.
        val samples = arrayOfNulls<TraceSample>(points.size)

        points.forEachIndexed { index, to ->
            if (to == null) {
                // A null point becomes a zero-length, unblocked sample.
                samples[index] = TraceSample(from, from, false)
                return@forEachIndexed
            }

            val context =
                ClipContext(
                    from,
                    to,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    npc,
                )
            val hit = npc.level().clip(context)
            // Only a BLOCK hit counts as blocked; any other hit type means the ray reached the
            // point.
            val blocked = hit != null && hit.type == HitResult.Type.BLOCK

            samples[index] = TraceSample(from, to, blocked)
        }

        return samples
    }

    /**
     * 生物目标：在身体左右内外四列、上中下三层共取 12 个采样点；其他实体只取中心点。
     */
    fun sampleLayout(target: Entity?): SampleLayout? {
        if (target == null) {
            return null
        }

        val center = target.position()
        val samplingYaw = samplingYaw(target)

        if (target is LivingEntity) {
            val box = target.boundingBox
            val minY = box.minY
            val boxHeight = target.bbHeight.toDouble()
            // The larger of the X and Z extents, floored at 0.1, so the side offsets never
            // collapse to zero on a very thin box.
            val width =
                0.1.coerceAtLeast(
                    (box.maxX - box.minX).coerceAtLeast(
                        box.maxZ - box.minZ,
                    ),
                )
            val innerOffset = width * INNER_SIDE_RATIO
            val outerOffset = width * OUTER_SIDE_RATIO

            val leftOffset = leftOffset(samplingYaw, innerOffset)
            // A negative distance mirrors the same vector to the opposite side.
            val rightOffset = leftOffset(samplingYaw, -innerOffset)
            val outerLeftOffset = leftOffset(samplingYaw, outerOffset)
            val outerRightOffset = leftOffset(samplingYaw, -outerOffset)

            // Example: bbHeight 1.8 with minY 64 gives about 65.476, 64.936 and 64.396.
            val upperY = minY + boxHeight * HEIGHT_UPPER_RATIO
            val middleY = minY + boxHeight * HEIGHT_MIDDLE_RATIO
            val lowerY = minY + boxHeight * HEIGHT_LOWER_RATIO

            return SampleLayout(
                center = center,
                samplingYaw = samplingYaw,
                leftOffset = leftOffset,
                rightOffset = rightOffset,
                outerLeftOffset = outerLeftOffset,
                outerRightOffset = outerRightOffset,
                points =
                    arrayOf(
                        Vec3(center.x + leftOffset.x, upperY, center.z + leftOffset.z),
                        Vec3(center.x + leftOffset.x, middleY, center.z + leftOffset.z),
                        Vec3(center.x + leftOffset.x, lowerY, center.z + leftOffset.z),
                        Vec3(center.x + rightOffset.x, upperY, center.z + rightOffset.z),
                        Vec3(center.x + rightOffset.x, middleY, center.z + rightOffset.z),
                        Vec3(center.x + rightOffset.x, lowerY, center.z + rightOffset.z),
                        Vec3(center.x + outerLeftOffset.x, upperY, center.z + outerLeftOffset.z),
                        Vec3(center.x + outerLeftOffset.x, middleY, center.z + outerLeftOffset.z),
                        Vec3(center.x + outerLeftOffset.x, lowerY, center.z + outerLeftOffset.z),
                        Vec3(center.x + outerRightOffset.x, upperY, center.z + outerRightOffset.z),
                        Vec3(center.x + outerRightOffset.x, middleY, center.z + outerRightOffset.z),
                        Vec3(center.x + outerRightOffset.x, lowerY, center.z + outerRightOffset.z),
                    ),
            )
        }

        // A non-living target gets a single point at its position, the bottom of the entity rather
        // than its middle.
        return SampleLayout(
            center = center,
            samplingYaw = samplingYaw,
            leftOffset = Vec3.ZERO,
            rightOffset = Vec3.ZERO,
            outerLeftOffset = Vec3.ZERO,
            outerRightOffset = Vec3.ZERO,
            points = arrayOf(center),
        )
    }

    private fun samplePoints(target: Entity): Array<Vec3?> = sampleLayout(target)?.points ?: arrayOf(Vec3.ZERO)

    private fun leftOffset(
        yaw: Float,
        distance: Double,
    ): Vec3 {
        // Builds a horizontal vector of length |distance| at angle yaw in the XZ plane: yaw 0
        // gives (distance, 0, 0) and yaw 90 gives (0, 0, distance).
        val radians = Math.toRadians(yaw.toDouble())
        val sin = Mth.sin(radians.toFloat()).toDouble()
        val cos = Mth.cos(radians.toFloat()).toDouble()

        return Vec3(cos * distance, 0.0, sin * distance)
    }

    /**
     * A null target gives yaw 0; otherwise the yaw comes from NpcRotationApi.bodyYaw.
     */
    private fun samplingYaw(target: Entity?): Float {
        if (target == null) {
            return 0.0F
        }

        return NpcRotationApi.bodyYaw(target)
    }
}
