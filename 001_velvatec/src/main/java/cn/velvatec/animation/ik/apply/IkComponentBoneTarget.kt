package cn.velvatec.animation.ik.apply

import org.joml.Matrix4f

/**
 * IK 组件使用的骨骼世界矩阵目标。
 */
data class IkComponentBoneTarget(
    /** 骨骼名称。 */
    val boneName: String,
    /** 目标世界矩阵。 */
    val worldMatrix: Matrix4f,
)
