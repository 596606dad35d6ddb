/*
 * Keeps an entity outside a circle of requiredDistance around a target on the X/Z plane.
 * recoverMinimumDistance pushes an entity already inside outward by a capped step. limitApproach
 * strips the inward part of a velocity near the circle. correctApproach and correctNetworkPosition
 * pull a move's end point back to the circle. The object keeps no state, and an input that is not
 * finite and positive leaves positions unchanged.
 */
package cn.velvatec.npc.control.combat_spacing

import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sqrt

/** 战斗距离移动限制器 */
object CombatSpacingMovementLimiter {
    /**
     * Lets limitApproach act slightly before the line is reached, up to 0.05 outside
     * requiredDistance.
     */
    private const val STOP_MARGIN = 0.05
    /**
     * Distances at or below this count as zero, where dividing by the distance gives no usable
     * outward direction.
     */
    private const val DIRECTION_EPSILON = 1.0e-6
    private const val INTERSECTION_EPSILON = 1.0e-9

    /** 将已经低于硬底线的角色向外推回 每次只移动有限距离避免瞬移 */
    fun recoverMinimumDistance(
        ownerX: Double,
        ownerZ: Double,
        targetX: Double,
        targetZ: Double,
        requiredDistance: Double,
        maxRecovery: Double,
    ): CombatSpacingPosition {
        if (!requiredDistance.isFinite() || requiredDistance <= 0.0 || !maxRecovery.isFinite() || maxRecovery <= 0.0) {
            return CombatSpacingPosition(ownerX, ownerZ)
        }
        val deltaX = ownerX - targetX
        val deltaZ = ownerZ - targetZ
        val currentDistance = hypot(deltaX, deltaZ)
        // Nothing is done when the entity is already outside, or when it sits on the target and
        // has no direction to be pushed along.
        if (currentDistance >= requiredDistance || currentDistance <= DIRECTION_EPSILON) {
            return CombatSpacingPosition(ownerX, ownerZ)
        }
        // Required 2.0, current 1.2 and maxRecovery 0.5 give a recovery of 0.5, so the entity
        // moves from 1.2 to 1.7 away from the target.
        val recovery = min(requiredDistance - currentDistance, maxRecovery)
        return CombatSpacingPosition(
            ownerX + deltaX / currentDistance * recovery,
            ownerZ + deltaZ / currentDistance * recovery,
        )
    }

    /** 当前距离已经达到硬保持线时拒绝继续靠近的速度分量 */
    fun limitApproach(
        ownerX: Double,
        ownerZ: Double,
        targetX: Double,
        targetZ: Double,
        requiredDistance: Double?,
        movementX: Double,
        movementZ: Double,
    ): HorizontalMovement {
        val currentDistance = hypot(ownerX - targetX, ownerZ - targetZ)
        if (requiredDistance == null || !requiredDistance.isFinite() || requiredDistance <= 0.0) {
            return HorizontalMovement(movementX, movementZ)
        }
        // With required 2.0, a current distance of 2.04 is limited but 2.06 is not.
        if (currentDistance > requiredDistance + STOP_MARGIN || currentDistance <= DIRECTION_EPSILON) {
            return HorizontalMovement(movementX, movementZ)
        }
        val outwardX = (ownerX - targetX) / currentDistance
        val outwardZ = (ownerZ - targetZ) / currentDistance
        val approachSpeed = movementX * outwardX + movementZ * outwardZ
        if (approachSpeed >= 0.0) {
            return HorizontalMovement(movementX, movementZ)
        }
        // Only the inward radial part is removed and the sideways motion is kept. With outward
        // direction (1,0) and movement (-0.3,0.2), approachSpeed is -0.3 and the result is
        // (0,0.2).
        return HorizontalMovement(
            x = movementX - approachSpeed * outwardX,
            z = movementZ - approachSpeed * outwardZ,
        )
    }

    /** 移动终点进入保持线内时 沿径向推回到保持线 */
    fun correctApproach(
        startX: Double,
        startZ: Double,
        endX: Double,
        endZ: Double,
        targetX: Double,
        targetZ: Double,
        requiredDistance: Double,
    ): CombatSpacingPosition {
        if (!requiredDistance.isFinite() || requiredDistance <= 0.0) {
            return CombatSpacingPosition(endX, endZ)
        }
        val startDistance = hypot(startX - targetX, startZ - targetZ)
        val endDistance = hypot(endX - targetX, endZ - targetZ)
        // A start inside the line lets the end come no closer than the start. A start outside lets
        // it come no closer than the line. With start 1.5 and required 2.0, the end must stay at
        // 1.5 or farther.
        val crossedInside = minOf(startDistance, requiredDistance)
        if (endDistance >= crossedInside) {
            return CombatSpacingPosition(endX, endZ)
        }
        // An end on the target has no direction, so the start's offset is scaled instead. If the
        // start is also on the target, the end is returned unchanged.
        if (endDistance <= DIRECTION_EPSILON) {
            if (startDistance <= DIRECTION_EPSILON) {
                return CombatSpacingPosition(endX, endZ)
            }
            val scale = crossedInside / startDistance
            return CombatSpacingPosition(
                x = targetX + (startX - targetX) * scale,
                z = targetZ + (startZ - targetZ) * scale,
            )
        }
        // An end at distance 1.0 with 2.0 allowed has its offset from the target doubled.
        val scale = crossedInside / endDistance
        return CombatSpacingPosition(
            x = targetX + (endX - targetX) * scale,
            z = targetZ + (endZ - targetZ) * scale,
        )
    }

    /** 校正网络同步的移动终点 使其不进入保持线内 */
    fun correctNetworkPosition(
        startX: Double,
        startZ: Double,
        endX: Double,
        endZ: Double,
        targetX: Double,
        targetZ: Double,
        requiredDistance: Double,
    ): CombatSpacingPosition {
        if (!requiredDistance.isFinite() || requiredDistance <= 0.0) {
            return CombatSpacingPosition(endX, endZ)
        }
        val startDeltaX = startX - targetX
        val startDeltaZ = startZ - targetZ
        val startDistance = hypot(startDeltaX, startDeltaZ)
        // A start on or outside the line stops where the path first enters the circle. With no
        // such crossing, control falls through to the end-point check.
        if (startDistance >= requiredDistance) {
            firstBoundaryIntersection(startX, startZ, endX, endZ, targetX, targetZ, requiredDistance)
                ?.let { return it }
        } else if (startDistance > DIRECTION_EPSILON) {
            val remainingMovementX = endX - startX
            val remainingMovementZ = endZ - startZ
            // A start inside the line that moves toward the target is placed on the line along the
            // start's direction.
            val remainingStartDot = remainingMovementX * startDeltaX + remainingMovementZ * startDeltaZ
            if (remainingStartDot < 0.0) {
                return CombatSpacingPosition(
                    x = targetX + startDeltaX / startDistance * requiredDistance,
                    z = targetZ + startDeltaZ / startDistance * requiredDistance,
                )
            }
        }

        val endDeltaX = endX - targetX
        val endDeltaZ = endZ - targetZ
        val endDistance = hypot(endDeltaX, endDeltaZ)
        if (endDistance >= requiredDistance) {
            return CombatSpacingPosition(endX, endZ)
        }
        // The end's offset is used first, then the start's, then +X when both sit on the target.
        // The third value normalises the chosen offset.
        val direction = when {
            endDistance > DIRECTION_EPSILON -> Triple(endDeltaX, endDeltaZ, endDistance)
            startDistance > DIRECTION_EPSILON -> Triple(startDeltaX, startDeltaZ, startDistance)
            else -> Triple(1.0, 0.0, 1.0)
        }
        return CombatSpacingPosition(
            x = targetX + direction.first / direction.third * requiredDistance,
            z = targetZ + direction.second / direction.third * requiredDistance,
        )
    }

    /**
     * Solves |start + t·movement − target|² = required² for t in [0,1]. Returns null when the move
     * is near zero, misses the circle, or enters outside the segment.
     */
    private fun firstBoundaryIntersection(
        startX: Double,
        startZ: Double,
        endX: Double,
        endZ: Double,
        targetX: Double,
        targetZ: Double,
        requiredDistance: Double,
    ): CombatSpacingPosition? {
        val movementX = endX - startX
        val movementZ = endZ - startZ
        val movementLengthSquared = movementX * movementX + movementZ * movementZ
        if (movementLengthSquared <= INTERSECTION_EPSILON) {
            return null
        }
        val startDeltaX = startX - targetX
        val startDeltaZ = startZ - targetZ
        val startDot = startDeltaX * movementX + startDeltaZ * movementZ
        // c is positive when the start lies outside the circle.
        val c = startDeltaX * startDeltaX + startDeltaZ * startDeltaZ -
            requiredDistance * requiredDistance
        if (c <= INTERSECTION_EPSILON && startDot >= 0.0) {
            return null
        }
        // A start on the line that moves inward snaps to the line along its own direction.
        if (c <= INTERSECTION_EPSILON && startDot < 0.0) {
            val startDistance = hypot(startDeltaX, startDeltaZ)
            if (startDistance <= DIRECTION_EPSILON) {
                return null
            }
            return CombatSpacingPosition(
                x = targetX + startDeltaX / startDistance * requiredDistance,
                z = targetZ + startDeltaZ / startDistance * requiredDistance,
            )
        }
        val b = 2.0 * startDot
        // This is the quadratic a·t² + b·t + c with a as the squared move length. A discriminant
        // near zero means the path misses the circle or only grazes it.
        val discriminant = b * b - 4.0 * movementLengthSquared * c
        if (discriminant <= INTERSECTION_EPSILON) {
            return null
        }
        // The smaller root is the entry point. Take start (3,0), end (-3,0), target at the origin
        // and required 2. Then b = -36, c = 5 and the discriminant is 576, so t = 1/6 and the
        // point is (2,0).
        val entryProgress = (-b - sqrt(discriminant)) / (2.0 * movementLengthSquared)
        if (entryProgress < 0.0 || entryProgress > 1.0) {
            return null
        }
        return CombatSpacingPosition(
            x = startX + movementX * entryProgress,
            z = startZ + movementZ * entryProgress,
        )
    }
}
