package cn.velvatec.animation_graph.debug.gizmo

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.world.phys.Vec3

/**
 * IK 调试支持接口
 *
 * 任何支持 IK 调试功能的节点都应实现此接口，以便：
 * - 获取调试目标覆盖时能识别节点身份
 * - 通过 IkDebugHelper 创建/更新调试 Gizmo
 */
interface IkDebugSupport {
    /** 节点唯一标识 */
    val id: String

    /**
     * 获取调试目标覆盖值
     *
     * @param animatable 动画可动画化对象
     * @param inputPose 输入姿态
     * @param model 模型
     * @return 覆盖的目标位置，无覆盖时返回 null
     */
    fun getDebugTargetOverride(animatable: AnimationAnimatable<*>, inputPose: PoseData?, model: ModelOrigin?): Vec3? {
        // Uses this node's id, so the override key matches the gizmo this node creates.
        return IkDebugHelper.getTargetOverride(id, animatable, inputPose, model)
    }

    /**
     * 更新调试 Gizmo 位置
     *
     * @param targetPosition 目标位置
     * @param animatable 动画可动画化对象
     */
    fun updateDebugGizmo(targetPosition: Vec3, animatable: AnimationAnimatable<*>) {
        // Creates the target gizmo on first call and only refreshes its component position after
        // that.
        IkDebugHelper.updateGizmo(id, targetPosition, animatable)
    }
}
