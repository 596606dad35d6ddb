/*
 * Turns successive sampled root poses into per-call root-motion deltas. Each computeDelta call
 * compares the new pose with the one stored by the previous call and returns the position
 * difference plus a rotation delta quaternion. The previous pose, the source and the typed time
 * persist between calls, so calls for one source must arrive in playback order. A change of
 * source, a first call, or a backward jump of typed time larger than 0.1 re-seeds the baseline and
 * returns RootMotionData.ZERO.
 */
package cn.velvatec.animation.root_motion.sampling

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.RootMotionData
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

class RootMotionDeltaCalculator {
    private var prevRootPose: AnimationPlaybackKeyData? = null
    private var lastSource: Any? = null
    private var prevTypedTime: Float = 0f
    
    fun computeDelta(
        currentPose: AnimationPlaybackKeyData,
        source: Any,
        animInstance: AnimationPlaybackInstance? = null
    ): RootMotionData {
        // Sources are compared with equals; switching source clears the baseline so no jump is
        // produced between two unrelated poses.
        if (source != lastSource) {
            reset()
            lastSource = source
        }
        
        // Without an instance the time reads as 0, so a seam is then detected only if the previous
        // call stored a time above 0.1.
        val currentTypedTime = animInstance?.typedTime ?: 0f
        
        // Example: previous time 0.95, current 0.02 gives dt -0.93, below -0.1, so the wrap is not
        // read as the root snapping back to the start.
        if (isLoopSeam(prevTypedTime, currentTypedTime)) {
            prevRootPose = currentPose
            prevTypedTime = currentTypedTime
            return RootMotionData.ZERO
        }
        
        val prev = prevRootPose
        if (prev == null) {
            prevRootPose = currentPose
            prevTypedTime = currentTypedTime
            return RootMotionData.ZERO
        }
        
        val deltaPos = currentPose.position.subtract(prev.position)
        val deltaRot = computeDeltaRotation(prev.rotation, currentPose.rotation)
        
        prevRootPose = currentPose
        prevTypedTime = currentTypedTime
        
        return RootMotionData(
            deltaPos,
            deltaRot,
            1.0f,
            1.0f
        )
    }
    
    /**
     * 重置累积器状态
     */
    fun reset() {
        prevRootPose = null
        lastSource = null
        prevTypedTime = 0f
    }

    /**
     * 检测是否发生循环跳转
     */
    private fun isLoopSeam(prevTime: Float, currentTime: Float): Boolean {
        val dt = currentTime - prevTime
        // Backward steps of 0.1 or less are not seams and still yield a normal delta.
        return dt < -0.1f
    }
    
    /**
     * 计算两个欧拉角之间的差异四元数
     */
    private fun computeDeltaRotation(prevRot: Vec3, currentRot: Vec3): Quaternionf {
        val prevQuat = Quaternionf().rotateZYX(
            prevRot.z.toFloat(),
            prevRot.y.toFloat(),
            prevRot.x.toFloat()
        )
        val currentQuat = Quaternionf().rotateZYX(
            currentRot.z.toFloat(),
            currentRot.y.toFloat(),
            currentRot.x.toFloat()
        )
        
        // premul(q) computes q * this, so the result is current * prev⁻¹, the rotation that
        // carries the previous orientation onto the current one when applied on the left.
        return Quaternionf(prevQuat).invert().premul(currentQuat)
    }
}
