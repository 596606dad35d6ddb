/*
 * Reads named animation curve values from a map to answer foot-contact questions for turning:
 * whether a turn may start, which feet are planted, and per-foot IK and lock weights. Each query
 * looks up a key held in the constants and falls back to a fixed default when it is absent. Those
 * defaults therefore decide behaviour for animations that carry no such curves.
 */
package cn.velvatec.animation.rotation

object RotationFootPhaseCurves {
    const val FOOT_PLANTED_LEFT = "spark_foot_planted_left"
    const val FOOT_PLANTED_RIGHT = "spark_foot_planted_right"
    const val FEET_CROSSING = "spark_feet_crossing"
    const val FOOT_IK_LEFT = "spark_foot_ik_left"
    const val FOOT_IK_RIGHT = "spark_foot_ik_right"
    const val FOOT_LOCK_LEFT = "spark_foot_lock_left"
    const val FOOT_LOCK_RIGHT = "spark_foot_lock_right"
    const val ROTATION_YAW_SPEED = "spark_rotation_yaw_speed"
    const val ROTATION_YAW_OFFSET = "spark_rotation_yaw_offset"
    
    fun canTriggerTurn(curves: Map<String, Float>): Boolean {
        val hasFootCurves = curves.containsKey(FOOT_PLANTED_LEFT) || 
                           curves.containsKey(FOOT_PLANTED_RIGHT) || 
                           curves.containsKey(FEET_CROSSING)
        
        // With none of the three contact curves present, turning is always allowed.
        if (!hasFootCurves) return true
        
        // Once any contact curve exists, missing ones count as 0, meaning not planted and not
        // crossing.
        val leftPlanted = curves[FOOT_PLANTED_LEFT] ?: 0f
        val rightPlanted = curves[FOOT_PLANTED_RIGHT] ?: 0f
        val crossing = curves[FEET_CROSSING] ?: 0f
        
        // Example: left 0.8, right 0.2 and crossing 0.6 give false, because the feet count as
        // crossing.
        return (leftPlanted > 0.5f || rightPlanted > 0.5f) && crossing < 0.5f
    }
    
    fun getPlantedFoot(curves: Map<String, Float>): RotationPlantedFoot {
        // Missing curves default to 1, so an animation without contact curves reports BOTH; a
        // value of exactly 0.5 counts as not planted.
        val leftPlanted = (curves[FOOT_PLANTED_LEFT] ?: 1f) > 0.5f
        val rightPlanted = (curves[FOOT_PLANTED_RIGHT] ?: 1f) > 0.5f
        
        return when {
            leftPlanted && rightPlanted -> RotationPlantedFoot.BOTH
            leftPlanted -> RotationPlantedFoot.LEFT
            rightPlanted -> RotationPlantedFoot.RIGHT
            else -> RotationPlantedFoot.NONE
        }
    }
    
    fun getIkWeight(curves: Map<String, Float>, foot: RotationFootSide): Float {
        val curveName = when (foot) {
            RotationFootSide.LEFT -> FOOT_IK_LEFT
            RotationFootSide.RIGHT -> FOOT_IK_RIGHT
        }
        // Without a curve, IK is fully on.
        return curves[curveName] ?: 1f
    }
    
    fun getLockWeight(curves: Map<String, Float>, foot: RotationFootSide): Float {
        val curveName = when (foot) {
            RotationFootSide.LEFT -> FOOT_LOCK_LEFT
            RotationFootSide.RIGHT -> FOOT_LOCK_RIGHT
        }
        // Without a curve, the foot is not locked.
        return curves[curveName] ?: 0f
    }
    
    fun getRotationYawSpeed(curves: Map<String, Float>): Float {
        // Returns 0 when the animation supplies no yaw speed curve.
        return curves[ROTATION_YAW_SPEED] ?: 0f
    }
}
