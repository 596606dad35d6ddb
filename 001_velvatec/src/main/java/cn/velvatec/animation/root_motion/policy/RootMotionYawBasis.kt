package cn.velvatec.animation.root_motion.policy

import cn.velvatec.animation.root_motion.runtime.RootMotionConfig

/**
 * The body yaw (degrees) that root motion is turned into world space with. [fromGraph] is true when
 * the graph published the yaw itself through [GRAPH_BODY_YAW_PARAMETER].
 */
data class RootMotionYawBasis(
    val yawDeg: Float,
    val fromGraph: Boolean,
) {
    companion object {
        /** Graph parameter in which the graph publishes the root-motion body yaw, in degrees. */
        const val GRAPH_BODY_YAW_PARAMETER = "root_motion_body_yaw"

        /**
         * A finite graph-published yaw wins while the config owns yaw rotation. Otherwise players
         * keep their program yaw and every other entity its visual body yaw.
         */
        fun resolve(
            config: RootMotionConfig,
            entityIsPlayer: Boolean,
            programYawDeg: Float,
            visualYawDeg: Float,
            graphParameter: (String) -> Any?,
        ): RootMotionYawBasis {
            // Without yaw ownership the graph parameter is never read, so a published yaw has no
            // effect.
            if (config.ownsYawRotation) {
                // Numbers and numeric strings are both accepted; any other value, or a NaN or
                // infinite one, falls back to the entity yaw.
                val graphYaw = when (val value = graphParameter(GRAPH_BODY_YAW_PARAMETER)) {
                    is Number -> value.toFloat()
                    is String -> value.trim().toFloatOrNull()
                    else -> null
                }
                if (graphYaw != null && graphYaw.isFinite()) {
                    return RootMotionYawBasis(graphYaw, fromGraph = true)
                }
            }
            // Reached also when the graph published a yaw but the config does not own yaw, so
            // fromGraph is false then.
            return RootMotionYawBasis(if (entityIsPlayer) programYawDeg else visualYawDeg, fromGraph = false)
        }
    }
}
