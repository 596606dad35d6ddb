/*
 * Converts IK input positions, directions and Euler rotations from WORLD, BONE or PARENT_BONE
 * space into COMPONENT space, and returns COMPONENT input as it is. The three public entry points
 * dispatch on the source space. They return the input unchanged when the animatable, pose, model
 * or reference bone they need is null or cannot be found. WORLD conversions invert the
 * animatable's capsule world position matrix. Bone conversions build a matrix with
 * computeBoneWorldMatrix from the pose's per-bone transforms and the model's pivots, static
 * rotations and parent names. Euler angles are in radians and are applied and read back in Z-Y-X
 * order.
 */
package cn.velvatec.animation.ik.space

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.tools.util.math.SpaceConversion
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * IK 输入空间转换工具。
 * 将外部配置的向量统一转换为动画计算所需的 COMPONENT 空间。
 *
 * ## 坐标系说明
 * - WORLD（世界坐标）：世界坐标系
 * - BONE（骨骼局部坐标）：相对于骨骼的局部坐标系
 * - COMPONENT（实体部件坐标）：相对于实体根的坐标系
 */
object IkSpaceConverter {

    /**
     * 将位置从源空间转换到 COMPONENT 空间。
     */
    fun toComponentSpace(
        position: Vec3,
        sourceSpace: SpaceConversion.IkVectorSpace,
        animatable: AnimationAnimatable<*>?,
        pose: PoseData?,
        model: ModelOrigin?,
        referenceBone: String? = null
    ): Vec3 {
        // Each branch returns the input untouched when a value it needs is null, so the caller
        // gets no conversion rather than an exception.
        return when (sourceSpace) {
            SpaceConversion.IkVectorSpace.COMPONENT -> position
            SpaceConversion.IkVectorSpace.WORLD -> {
                // WORLD → COMPONENT：使用实体的位置矩阵逆变换
                if (animatable == null) {
                    // 如果没有 animatable，回退到原值
                    position
                } else {
                    worldToComponent(position, animatable)
                }
            }
            SpaceConversion.IkVectorSpace.BONE -> {
                // BONE → COMPONENT：需要 pose 和 model 信息
                if (pose == null || model == null || referenceBone == null) {
                    position
                } else {
                    // The offset is measured from the bone's pivot, which boneToComponent adds
                    // before transforming.
                    boneToComponent(position, referenceBone, pose, model)
                }
            }
            SpaceConversion.IkVectorSpace.PARENT_BONE -> {
                // PARENT_BONE → COMPONENT：先转换到父骨骼空间，再到部件空间
                if (pose == null || model == null || referenceBone == null) {
                    // Unlike directionToComponentSpace, a root or unknown reference bone here
                    // leaves the position unchanged instead of falling back to the bone itself.
                    position
                } else {
                    parentBoneToComponent(position, referenceBone, pose, model)
                }
            }
        }
    }

    /**
     * 将方向向量从源空间转换到 COMPONENT 空间。
     */
    fun directionToComponentSpace(
        direction: Vec3,
        sourceSpace: SpaceConversion.IkVectorSpace,
        animatable: AnimationAnimatable<*>?,
        pose: PoseData?,
        model: ModelOrigin?,
        referenceBone: String? = null
    ): Vec3 {
        return when (sourceSpace) {
            SpaceConversion.IkVectorSpace.COMPONENT -> direction
            SpaceConversion.IkVectorSpace.WORLD -> {
                // WORLD → COMPONENT：使用实体的旋转矩阵逆变换
                if (animatable == null) {
                    direction
                } else {
                    worldDirectionToComponent(direction, animatable)
                }
            }
            SpaceConversion.IkVectorSpace.BONE,
            SpaceConversion.IkVectorSpace.PARENT_BONE -> {
                // BONE/PARENT_BONE → COMPONENT：使用骨骼旋转变换
                if (pose == null || model == null || referenceBone == null) {
                    direction
                } else {
                    val bonePath = if (sourceSpace == SpaceConversion.IkVectorSpace.PARENT_BONE) {
                        // 使用父骨骼名称
                        val bone = model.getBone(referenceBone)
                        // A reference bone that is missing from the model or has no parent makes
                        // the direction use the reference bone's own space.
                        bone?.parentName ?: referenceBone
                    } else {
                        referenceBone
                    }
                    boneDirectionToComponent(direction, bonePath, pose, model)
                }
            }
        }
    }

    /**
     * 将欧拉角旋转从源空间转换到 COMPONENT 空间。
     * 仅处理 WORLD 空间，其余空间直接返回原值。
     */
    fun rotationToComponentSpace(
        rotation: Vec3,
        sourceSpace: SpaceConversion.IkVectorSpace,
        animatable: AnimationAnimatable<*>?
    ): Vec3 {
        return when (sourceSpace) {
            SpaceConversion.IkVectorSpace.COMPONENT -> rotation
            SpaceConversion.IkVectorSpace.WORLD -> {
                // WORLD → COMPONENT：对欧拉角做旋转减法
                // 欧拉角视为四元数旋转，减去实体旋转即可
                if (animatable == null) {
                    rotation
                } else {
                    worldRotationToComponent(rotation, animatable)
                }
            }
            // Bone-space rotations are passed through unconverted.
            SpaceConversion.IkVectorSpace.BONE,
            SpaceConversion.IkVectorSpace.PARENT_BONE -> {
                // BONE → COMPONENT：直接返回
                rotation
            }
        }
    }

    /**
     * 将世界坐标转换为 COMPONENT 空间（实体局部空间）。
     */
    private fun worldToComponent(worldPos: Vec3, animatable: AnimationAnimatable<*>): Vec3 {
        val worldMatrix = animatable.getCapsuleWorldPositionMatrix()
        // JOML's invert works in place, so the animatable's matrix is copied first and stays
        // unchanged.
        val inv = Matrix4f(worldMatrix).invert()
        val pos = Vector3f(worldPos.x.toFloat(), worldPos.y.toFloat(), worldPos.z.toFloat())
        val local = Vector3f()
        // transformPosition treats the point as w = 1, so the inverse translation applies together
        // with the inverse rotation and scale.
        inv.transformPosition(pos, local)
        return Vec3(local.x.toDouble(), local.y.toDouble(), local.z.toDouble())
    }

    /**
     * 将世界方向向量转换为 COMPONENT 空间。
     */
    private fun worldDirectionToComponent(worldDir: Vec3, animatable: AnimationAnimatable<*>): Vec3 {
        // 使用实体的世界位置矩阵
        val worldMatrix = animatable.getCapsuleWorldPositionMatrix()
        // 简化处理：假设位置和旋转共享同一变换矩阵
        val inv = Matrix4f(worldMatrix).invert()
        // 对方向向量只应用旋转（不应用平移）
        val dir = Vector3f(worldDir.x.toFloat(), worldDir.y.toFloat(), worldDir.z.toFloat())
        val local = Vector3f()
        // 使用 transformDirection 只旋转
        inv.transformDirection(dir, local)
        // transformDirection ignores translation, but the inverse matrix still carries any scale,
        // so the result is brought back to unit length.
        return Vec3(local.x.toDouble(), local.y.toDouble(), local.z.toDouble()).normalize()
    }

    /**
     * 将世界旋转转换为 COMPONENT 空间。
     * 使用四元数相对旋转计算。
     */
    private fun worldRotationToComponent(worldRotation: Vec3, animatable: AnimationAnimatable<*>): Vec3 {
        // 配置的旋转视为四元数
        val worldQuat = Quaternionf().rotateZYX(worldRotation.z.toFloat(), worldRotation.y.toFloat(), worldRotation.x.toFloat())
        // 实体自身的旋转（从矩阵提取）
        val worldMatrix = animatable.getCapsuleWorldPositionMatrix()
        val entityQuat = Quaternionf()
        // getNormalizedRotation strips scale, so only the entity's orientation is removed from the
        // configured rotation.
        worldMatrix.getNormalizedRotation(entityQuat)
        // 相对旋转：entityQuat.inverse() * worldQuat
        val entityQuatInv = Quaternionf(entityQuat).invert()
        // The inverse entity rotation times the world rotation gives the rotation relative to the
        // entity. For example, an entity turned 90° about Y and a world rotation of 90° about Y
        // give the identity, which converts to (0, 0, 0).
        val componentQuat = Quaternionf(entityQuatInv).mul(worldQuat)
        componentQuat.normalize()
        // 转换回欧拉角 (pitch, yaw, roll)
        return quaternionToEuler(componentQuat)
    }

    /**
     * 四元数转欧拉角。
     * 返回 (pitch/X, yaw/Y, roll/Z)
     */
    private fun quaternionToEuler(q: Quaternionf): Vec3 {
        // X 轴
        val sinrCosp = 2.0 * (q.w * q.x + q.y * q.z)
        val cosrCosp = 1.0 - 2.0 * (q.x * q.x + q.y * q.y)
        // Rotation about X from the Z-Y-X decomposition, in the range -π to π.
        val pitch = Math.atan2(sinrCosp, cosrCosp) // X

        // Y 轴
        val sinp = 2.0 * (q.w * q.y - q.z * q.x)
        // Near gimbal lock, rounding can push sinp to or past ±1, where asin would give NaN, so
        // the angle is pinned to ±π/2. For example, q = (0, 0.7071, 0, 0.7071), a 90° turn about
        // Y, gives sinp ≈ 1 and yaw = π/2, while pitch = atan2(0, 0) = 0.
        val yaw = if (Math.abs(sinp) >= 1.0) {
            Math.signum(sinp) * Math.PI / 2.0 // 超出范围时取 ±90 度
        } else {
            Math.asin(sinp) // Y
        }

        // Z 轴
        val sinyCosp = 2.0 * (q.w * q.z + q.x * q.y)
        val cosyCosp = 1.0 - 2.0 * (q.y * q.y + q.z * q.z)
        val roll = Math.atan2(sinyCosp, cosyCosp) // Z

        // Components come back in (x, y, z) order, the same order worldRotationToComponent reads
        // when it builds a quaternion with rotateZYX.
        return Vec3(pitch, yaw, roll)
    }

    /**
     * 将局部空间坐标从指定骨骼转换到 COMPONENT 空间。
     * 计算骨骼从局部到世界的变换矩阵。
     */
    private fun boneToComponent(
        localPos: Vec3,
        boneName: String,
        pose: PoseData,
        model: ModelOrigin
    ): Vec3 {
        // 获取骨骼的局部→世界矩阵
        val boneTransform = pose.getBoneTransform(boneName)
        val bone = model.getBone(boneName)

        // A bone absent from the pose or the model leaves the position as given.
        if (boneTransform == null || bone == null) return localPos

        // 计算骨骼世界矩阵（简化的 FK）
        val boneMatrix = computeBoneWorldMatrix(boneName, pose, model)

        // 变换局部坐标到世界坐标
        val pos = Vector3f(
            (localPos.x + bone.pivot.x).toFloat(),
            (localPos.y + bone.pivot.y).toFloat(),
            (localPos.z + bone.pivot.z).toFloat()
        )
        val result = Vector3f()
        // The matrix's outer pivot translations cancel when there is no animation. With zero
        // animated rotation and position, pivot (0, 12, 0) and offset (1, 0, 0) give (1, 12, 0).
        boneMatrix.transformPosition(pos, result)

        return Vec3(result.x.toDouble(), result.y.toDouble(), result.z.toDouble())
    }

    /**
     * 将局部空间坐标从父骨骼转换到 COMPONENT 空间。
     */
    private fun parentBoneToComponent(
        localPos: Vec3,
        boneName: String,
        pose: PoseData,
        model: ModelOrigin
    ): Vec3 {
        // A bone missing from the model, or a root bone, returns the position unchanged.
        val bone = model.getBone(boneName) ?: return localPos
        val parentName = bone.parentName

        if (parentName == null) return localPos

        // 使用父骨骼作为参考空间
        return boneToComponent(localPos, parentName, pose, model)
    }

    /**
     * 将骨骼局部方向向量转换到 COMPONENT 空间。
     */
    private fun boneDirectionToComponent(
        localDir: Vec3,
        boneName: String,
        pose: PoseData,
        model: ModelOrigin? = null
    ): Vec3 {
        val boneTransform = pose.getBoneTransform(boneName)
        // Without an animated transform for the bone, the direction is returned as given,
        // unnormalized.
        if (boneTransform == null) return localDir

        val bone = if (model != null) model.getBone(boneName) else null

        // 构建骨骼旋转四元数
        val localRot = boneTransform.rotation
        // Static rotation defaults to zero when there is no model or bone. Vec3.add returns a new
        // vector, so neither source vector changes.
        val staticRot = bone?.rotation ?: Vec3.ZERO
        // 合并静态偏移量与动画角度
        val combinedRot = localRot.add(staticRot)
        val quat = Quaternionf().rotateZYX(
            combinedRot.z.toFloat(),
            combinedRot.y.toFloat(),
            combinedRot.x.toFloat()
        )

        // 应用旋转于方向向量
        val dir = Vector3f(localDir.x.toFloat(), localDir.y.toFloat(), localDir.z.toFloat())
        // A non-COMPONENT pose uses the full parent chain from computeBoneWorldMatrix. Otherwise
        // only this bone's combined rotation applies, without its parents. Both transformDirection
        // with one argument and transform rewrite dir in place.
        if (pose.space != GraphPoseSpace.COMPONENT && model != null && bone != null) {
            computeBoneWorldMatrix(boneName, pose, model).transformDirection(dir)
        } else {
            quat.transform(dir)
        }

        return Vec3(dir.x.toDouble(), dir.y.toDouble(), dir.z.toDouble()).normalize()
    }

    /**
     * 计算骨骼世界矩阵（简化版 FK）。
     * 由相对于父骨骼的偏移 + 动画旋转构成。
     * 遵循 ModelOriginBone 中每个骨骼的 model pivot。
     */
    private fun computeBoneWorldMatrix(
        boneName: String,
        pose: PoseData,
        model: ModelOrigin
    ): Matrix4f {
        val bone = model.getBone(boneName) ?: return Matrix4f()
        // A missing bone or animated transform yields the identity, which also stops the parent
        // chain at that level.
        val boneTransform = pose.getBoneTransform(boneName) ?: return Matrix4f()

        // 构建骨骼的局部变换矩阵
        val localRot = boneTransform.rotation
        val staticRot = bone.rotation
        val combinedRot = localRot.add(staticRot)
        // The matrix is T(pivot)·T(animated position)·R·T(-pivot): the combined rotation turns
        // about the bone's pivot, and the animated position then offsets the result.
        val localMatrix = Matrix4f()
            .translate(Vector3f(bone.pivot.x.toFloat(), bone.pivot.y.toFloat(), bone.pivot.z.toFloat()))
            .translate(boneTransform.position.x.toFloat(), boneTransform.position.y.toFloat(), boneTransform.position.z.toFloat())
            .rotateZYX(
                combinedRot.z.toFloat(),
                combinedRot.y.toFloat(),
                combinedRot.x.toFloat()
            )
            .translate(Vector3f(-bone.pivot.x.toFloat(), -bone.pivot.y.toFloat(), -bone.pivot.z.toFloat()))

        // 如果是 COMPONENT 空间，直接返回局部矩阵
        if (pose.space == GraphPoseSpace.COMPONENT) {
            // For a COMPONENT-space pose each bone's matrix is used alone, and no parents are
            // composed.
            return localMatrix
        }

        // LOCAL 空间需要乘以父骨骼矩阵
        val parentName = bone.parentName
        if (parentName == null) return localMatrix

        // Recursing through parent names composes the chain from root to leaf. Each call returns a
        // new matrix, so mul can safely overwrite parentMatrix.
        val parentMatrix = computeBoneWorldMatrix(parentName, pose, model)
        return parentMatrix.mul(localMatrix)
    }
}
