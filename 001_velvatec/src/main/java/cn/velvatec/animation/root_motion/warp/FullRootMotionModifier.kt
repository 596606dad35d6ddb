package cn.velvatec.animation.root_motion.warp

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import net.minecraft.world.phys.Vec3

/**
 * 完整Root Motion修改器 - 能处理位置+旋转的修改器
 */
interface FullRootMotionModifier : RootMotionModifier {
    /**
     * 处理Root Motion的位置和旋转
     * @param deltaPos 原始位移 (局部坐标)
     * @param deltaYaw 原始旋转 (弧度)
     * @param currentAnimTime 当前动画时间
     * @param accumulatedBodyYaw 累计的角色身体已旋转的Yaw角(弧度)
     * @param animInstance 动画实例
     * @return Pair<修改后的位移, 修改后的旋转>
     */
    fun processRootMotion(
        deltaPos: Vec3,
        deltaYaw: Double,
        currentAnimTime: Float,
        accumulatedBodyYaw: Double,
        animInstance: AnimationPlaybackInstance
    ): Pair<Vec3, Double>
}
