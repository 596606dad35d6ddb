/*
 * Turns a velocity yaw taken relative to the view into one of four movement directions, then
 * splits side moves into forward or backward hip directions using a forward-axis value.
 * viewRelativeYaw produces the angle that resolve expects, and resolve's result is what
 * resolveHipsDirection takes. Non-finite inputs fall back to zero or to the other yaw instead of
 * failing.
 */
package cn.velvatec.animation_graph.input

import net.minecraft.util.Mth

object AlsMovementDirectionResolver {
    const val FORWARD_HALF_ANGLE = 70.0f
    const val ANGLE_THRESHOLD = 5.0f
    const val SIDE_BACKWARD_FORWARD_AXIS_THRESHOLD = -0.25f

    fun resolve(
        viewRelativeVelocityYawDeg: Float,
        forceForward: Boolean = false,
        forwardHalfAngle: Float = FORWARD_HALF_ANGLE,
        angleThreshold: Float = ANGLE_THRESHOLD,
    ): AlsMovementDirection {
        if (forceForward) {
            return AlsMovementDirection.FORWARD
        }

        val angle = Mth.wrapDegrees(viewRelativeVelocityYawDeg.takeIf { it.isFinite() } ?: 0.0f)
        // Ranges overlap by the threshold at each edge and FORWARD is tested first, so with
        // defaults FORWARD covers -75 to 75, RIGHT above 75 up to 115, LEFT below -75 down to
        // -115, and the rest is BACKWARD; e.g. 72° is FORWARD, 100° RIGHT.
        return when {
            angle >= -forwardHalfAngle - angleThreshold &&
                angle <= forwardHalfAngle + angleThreshold -> AlsMovementDirection.FORWARD

            angle >= forwardHalfAngle - angleThreshold &&
                angle <= 180.0f - forwardHalfAngle + angleThreshold -> AlsMovementDirection.RIGHT

            angle <= -(forwardHalfAngle - angleThreshold) &&
                angle >= -(180.0f - forwardHalfAngle + angleThreshold) -> AlsMovementDirection.LEFT

            else -> AlsMovementDirection.BACKWARD
        }
    }

    fun resolveHipsDirection(
        movementDirection: AlsMovementDirection,
        localForwardAxis: Float,
    ): AlsHipsDirection {
        val forwardAxis = localForwardAxis.takeIf { it.isFinite() } ?: 0.0f
        return when (movementDirection) {
            AlsMovementDirection.FORWARD -> AlsHipsDirection.FORWARD
            AlsMovementDirection.BACKWARD -> AlsHipsDirection.BACKWARD
            // A side move whose forward axis is below -0.25 counts as leaning backward; zero or a
            // non-finite axis counts as forward.
            AlsMovementDirection.LEFT -> if (forwardAxis < SIDE_BACKWARD_FORWARD_AXIS_THRESHOLD) {
                AlsHipsDirection.LEFT_BACKWARD
            } else {
                AlsHipsDirection.LEFT_FORWARD
            }
            AlsMovementDirection.RIGHT -> if (forwardAxis < SIDE_BACKWARD_FORWARD_AXIS_THRESHOLD) {
                AlsHipsDirection.RIGHT_BACKWARD
            } else {
                AlsHipsDirection.RIGHT_FORWARD
            }
        }
    }

    fun viewRelativeYaw(worldYawDeg: Float, viewYawDeg: Float): Float {
        // A non-finite world yaw with a finite view yaw yields 0.
        val safeWorldYaw = worldYawDeg.takeIf { it.isFinite() } ?: viewYawDeg
        val safeViewYaw = viewYawDeg.takeIf { it.isFinite() } ?: 0.0f
        return Mth.wrapDegrees(safeWorldYaw - safeViewYaw)
    }

}
