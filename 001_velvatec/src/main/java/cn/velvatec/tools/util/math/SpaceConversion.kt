/*
 * Converts IK and warping vectors, both positions and directions, from world, actor, bone-local or
 * parent-bone-local space into component space. The world paths use one of two sources: the
 * inverted matrix from the animatable, or the rotation and translation stored in a GraphContext.
 * The bone paths call computeBoneWorldMatrix, which builds a pivot-relative rotation matrix for
 * the bone and multiplies in its ancestors unless the pose is already in component space. The
 * object holds no state, and most branches return the input unchanged when a required input or
 * bone is missing.
 */
package cn.velvatec.tools.util.math

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.cos
import kotlin.math.sin

/**
 * 空间转换工具
 *
 * 提供 IK 系统所需的空间坐标转换功能：
 * - 世界空间 → 组件空间
 * - 组件空间 → 骨骼局部空间
 * - 方向（无平移）的空间转换
 *
 * 数学约定：
 * - 世界空间：Minecraft 坐标系 + 实体位置/旋转
 * - 组件空间：模型根骨骼局部空间
 * - 骨骼局部空间：每个骨骼 PoseData 中的局部数据空间
 * - 变换公式：骨骼矩阵 = 父骨骼矩阵 × 局部 TRS
 */
object SpaceConversion {

    /**
     * IK 引擎空间（骨骼变换时在组件空间计算，输出使用组件空间）
     *
     * - WORLD: 世界空间需 Animatable 做变换
     * - COMPONENT: 组件空间（IK/Queue 输出格式，骨骼变换参考系）
     * - BONE: 骨骼局部空间，当前骨骼（需 PoseData + ModelOrigin）
     * - PARENT_BONE: 父骨骼局部空间（需 PoseData + ModelOrigin）
     */
    enum class IkVectorSpace {
        WORLD,
        COMPONENT,
        BONE,
        PARENT_BONE;

        /** 序列化为字符串 */
        fun toSerializedString(): String = when (this) {
            WORLD -> "world"
            COMPONENT -> "component"
            BONE -> "bone"
            PARENT_BONE -> "parent_bone"
        }

        companion object {
            /** 从字符串解析（忽略大小写和下划线，也接受枚举名） */
            fun fromString(value: String?, default: IkVectorSpace = COMPONENT): IkVectorSpace {
                if (value == null) return default
                // Parsing lowercases the text and removes underscores, so "Parent_Bone" and
                // "PARENT_BONE" both become "parentbone". Null input, or text that neither the
                // table nor valueOf recognises, gives the default.
                return when (value.lowercase().replace("_", "")) {
                    "world" -> WORLD
                    "component", "local" -> COMPONENT  // "local" 也映射为 COMPONENT
                    "bone" -> BONE
                    "parentbone" -> PARENT_BONE
                    else -> try { valueOf(value.uppercase()) } catch (_: Exception) { default }
                }
            }
        }
    }

    /**
     * 将位置向量从源空间转换到组件空间
     *
     * @param position    输入向量
     * @param sourceSpace 源空间
     * @param animatable 动画引擎（提供组件变换矩阵，尤其 WORLD 空间需要）
     * @param pose 当前姿势帧（提供骨骼变换，BONE/PARENT_BONE 需要）
     * @param model 模型（提供骨骼层级结构，BONE/PARENT_BONE 需要）
     * @param referenceBone 引用骨骼名称
     * @return 组件空间中的位置向量（输入已是组件空间，直接返回）
     */
    fun positionToComponentSpace(
        position: Vec3,
        sourceSpace: IkVectorSpace,
        animatable: AnimationAnimatable<*>? = null,
        pose: PoseData? = null,
        model: ModelOrigin? = null,
        referenceBone: String? = null
    ): Vec3 {
        // A missing animatable, pose, model or reference bone makes every branch below return the
        // position unchanged, with no error.
        if (sourceSpace == IkVectorSpace.COMPONENT) return position
        return when (sourceSpace) {
            IkVectorSpace.WORLD -> if (animatable != null) worldToComponent(position, animatable) else position
            IkVectorSpace.BONE -> if (pose != null && model != null && referenceBone != null)
                boneToComponent(position, referenceBone, pose, model) else position
            // For a root bone, parentBoneToComponent finds no parent and returns the position
            // untouched.
            IkVectorSpace.PARENT_BONE -> if (pose != null && model != null && referenceBone != null)
                parentBoneToComponent(position, referenceBone, pose, model) else position
            IkVectorSpace.COMPONENT -> position
        }
    }

    /**
     * 将位置向量从组件空间转换到骨骼局部空间
     *
     * @param position 组件空间中的位置
     * @param boneName 目标骨骼名称
     * @param pose 当前姿势帧（提供骨骼父层级变换，递归拼接组件空间变换链）
     * @param model 模型（提供骨骼层级结构）
     * @return 骨骼局部空间中的位置（通道数据空间，减 pivot）
     * 若骨骼不存在，返回 position 不变
     */
    fun componentToBoneSpace(
        position: Vec3,
        boneName: String,
        pose: PoseData,
        model: ModelOrigin
    ): Vec3 {
        // An unknown bone name returns the position unchanged, before any matrix is built.
        val bone = model.getBone(boneName) ?: return position

        // 递归构建从组件空间到当前骨骼世界空间的完整矩阵
        val worldMatrix = computeBoneWorldMatrix(boneName, pose, model)
        // Inverting the full bone matrix undoes both the parent chain and the rotation about the
        // pivot, so this is the exact inverse of boneToComponent.
        val inv = Matrix4f(worldMatrix).invert()

        val out = Vector3f()
        inv.transformPosition(Vector3f(position.x.toFloat(), position.y.toFloat(), position.z.toFloat()), out)

        // bone local = 通道数据空间（不含 pivot），component 经逆矩阵变换后须减去 pivot
        return Vec3(out.x - bone.pivot.x, out.y - bone.pivot.y, out.z - bone.pivot.z)
    }

    /**
     * 将方向向量从源空间转换到组件空间（不受平移影响）
     *
     * 用于 IK 目标方向/极向量的空间转换：
     * - IkVectorSpace.COMPONENT：直接返回
     * - IkVectorSpace.WORLD：方向只旋转不平移（需 animatable 做方向变换）
     * - IkVectorSpace.BONE/PARENT_BONE：通过 pose/model 将 bone local 方向转回 component
     */
    fun directionToComponentSpace(
        direction: Vec3,
        sourceSpace: IkVectorSpace,
        animatable: AnimationAnimatable<*>? = null,
        pose: PoseData? = null,
        model: ModelOrigin? = null,
        referenceBone: String? = null
    ): Vec3 {
        if (sourceSpace == IkVectorSpace.COMPONENT) return direction
        return when (sourceSpace) {
            IkVectorSpace.WORLD -> if (animatable != null) worldDirectionToComponent(direction, animatable) else direction
            IkVectorSpace.BONE,
            IkVectorSpace.PARENT_BONE -> if (pose != null && model != null && referenceBone != null) {
                // For PARENT_BONE on a root bone, the direction falls back to the reference bone's
                // own rotation. The position path instead returns the input unchanged.
                val boneName = if (sourceSpace == IkVectorSpace.PARENT_BONE) {
                    model.getBone(referenceBone)?.parentName ?: referenceBone
                } else referenceBone
                boneDirectionToComponent(direction, boneName, pose, model)
            } else direction
            IkVectorSpace.COMPONENT -> direction
        }
    }

    /**
     * 将扭动方向从配置空间转换到组件空间方向
     *
     * @param value 配置方向
     * @param mode 源空间
     * @param ctx 图执行上下文
     * @return 归一化方向
     */
    fun warpingDirectionToComponentSpace(value: Vec3, mode: WarpingVectorMode, ctx: GraphContext): Vec3 {
        // A vector shorter than 1e-5 (squared length below 1e-10) yields zero rather than being
        // normalised.
        if (value.lengthSqr() < 1e-10) return Vec3.ZERO
        return when (mode) {
            WarpingVectorMode.COMPONENT_SPACE -> value.normalize()
            WarpingVectorMode.ACTOR_SPACE -> {
                // A missing actor yaw counts as 0, so ACTOR_SPACE then behaves like WORLD_SPACE.
                val actorYaw = ctx.actorYawRad?.toFloat() ?: 0f
                val worldVec = rotateYaw(value, actorYaw)
                worldToComponentDirection(worldVec, ctx).normalize()
            }
            WarpingVectorMode.WORLD_SPACE -> worldToComponentDirection(value, ctx).normalize()
        }
    }

    /**
     * 将扭动位置从配置空间转换到组件空间位置
     *
     * @param value 配置位置
     * @param mode 源空间
     * @param ctx 图执行上下文
     * @return 组件空间位置（原始值，不归一化）
     */
    fun warpingPositionToComponentSpace(value: Vec3, mode: WarpingVectorMode, ctx: GraphContext): Vec3 {
        return when (mode) {
            WarpingVectorMode.COMPONENT_SPACE -> value
            WarpingVectorMode.ACTOR_SPACE -> {
                val actorYaw = ctx.actorYawRad?.toFloat() ?: 0f
                val actorPos = ctx.entityPosition ?: Vec3.ZERO
                // The actor-relative offset is first rotated by yaw and then moved to the entity
                // position, giving a world point. A missing entity position puts the actor at the
                // origin.
                val worldVec = rotateYaw(value, actorYaw).add(actorPos)
                worldToComponentPosition(worldVec, ctx)
            }
            WarpingVectorMode.WORLD_SPACE -> {
                worldToComponentPosition(value, ctx)
            }
        }
    }

    /**
     * Selects how warping configuration vectors are read. ACTOR_SPACE means relative to the
     * actor's yaw and position.
     */
    enum class WarpingVectorMode {
        COMPONENT_SPACE,
        ACTOR_SPACE,
        WORLD_SPACE
    }

    // ========== 世界空间 → 组件空间 ==========

    private fun worldToComponent(worldPos: Vec3, animatable: AnimationAnimatable<*>): Vec3 {
        // The matrix from getWorldPositionMatrix is copied before inversion, so the animatable's
        // matrix is not changed. The inverse is applied with translation.
        val worldToComponentMatrix = animatable.getWorldPositionMatrix()
        val inv = Matrix4f(worldToComponentMatrix).invert()
        val result = Vector3f()
        inv.transformPosition(Vector3f(worldPos.x.toFloat(), worldPos.y.toFloat(), worldPos.z.toFloat()), result)
        return Vec3(result.x.toDouble(), result.y.toDouble(), result.z.toDouble())
    }

    private fun worldDirectionToComponent(worldDir: Vec3, animatable: AnimationAnimatable<*>): Vec3 {
        val worldToComponentMatrix = animatable.getWorldPositionMatrix()
        val inv = Matrix4f(worldToComponentMatrix).invert()
        val result = Vector3f()
        // transformDirection ignores the translation column, so only rotation and scale from the
        // inverted matrix reach the direction. The result is then normalised.
        inv.transformDirection(Vector3f(worldDir.x.toFloat(), worldDir.y.toFloat(), worldDir.z.toFloat()), result)
        return Vec3(result.x.toDouble(), result.y.toDouble(), result.z.toDouble()).normalize()
    }

    /** 世界方向 → 组件空间（使用 GraphContext 的 componentRotation） */
    private fun worldToComponentDirection(worldDir: Vec3, ctx: GraphContext): Vec3 {
        // Without a component rotation, world and component directions are treated as the same.
        val rot = ctx.componentRotation ?: return worldDir
        // 应用逆世界旋转: v' = q⁻¹ v q  (quaternion rotation applied to vector)
        val invQ = Quaternionf(rot).invert()
        val v = Vector3f(worldDir.x.toFloat(), worldDir.y.toFloat(), worldDir.z.toFloat())
        val result = Vector3f()
        // 直接应用四元数旋转（转置 = 逆）
        // q⁻¹ * v * q 的展开
        val x = v.x; val y = v.y; val z = v.z
        val qx = invQ.x; val qy = invQ.y; val qz = invQ.z; val qw = invQ.w
        // These three lines expand the rotation of v by invQ, which is the inverse of the
        // component rotation. The result is a pure rotation only when rot has unit length;
        // otherwise the vector is also scaled by a factor that depends on the quaternion's norm.
        result.x = qw * qw * x + 2 * qy * qw * z - 2 * qz * qw * y + qx * qx * x + 2 * qy * qx * y + 2 * qz * qx * z - qz * qz * x - qy * qy * x
        result.y = 2 * qx * qy * x + qy * qy * y + 2 * qz * qy * z + 2 * qw * qz * x - qz * qz * y + qw * qw * y - 2 * qx * qw * z - qx * qx * y
        result.z = 2 * qx * qz * x + 2 * qy * qz * y + qz * qz * z - 2 * qw * qy * x - qy * qy * z + 2 * qw * qx * y - qx * qx * z + qw * qw * z
        return Vec3(result.x.toDouble(), result.y.toDouble(), result.z.toDouble())
    }

    /** 世界位置 → 组件位置（旋转 + 平移） */
    private fun worldToComponentPosition(worldPos: Vec3, ctx: GraphContext): Vec3 {
        // Translation is taken from componentTranslation, then entityPosition, then the origin.
        val compTrans = ctx.componentTranslation ?: ctx.entityPosition ?: Vec3.ZERO
        val relative = worldPos.subtract(compTrans)
        // Subtracting first and then rotating inversely undoes a rotate-then-translate transform.
        // With translation (10,64,5) and no rotation, world (11,64,5) maps to (1,0,0).
        return worldToComponentDirection(relative, ctx)
    }

    // ========== 骨骼局部空间 → 组件空间 ==========

    private fun boneToComponent(localPos: Vec3, boneName: String, pose: PoseData, model: ModelOrigin): Vec3 {
        val bone = model.getBone(boneName) ?: return localPos

        // 递归构建从根骨骼到目标骨骼的变换矩阵
        val boneMatrix = computeBoneWorldMatrix(boneName, pose, model)

        // 将骨骼局部变换转换到组件空间
        val result = Vector3f()
        // Channel data is pivot-relative, while the bone matrix works on model coordinates around
        // the pivot, so the pivot is added before transforming.
        boneMatrix.transformPosition(
            Vector3f(
                (localPos.x + bone.pivot.x).toFloat(),
                (localPos.y + bone.pivot.y).toFloat(),
                (localPos.z + bone.pivot.z).toFloat()
            ),
            result
        )

        return Vec3(result.x.toDouble(), result.y.toDouble(), result.z.toDouble())
    }

    private fun parentBoneToComponent(localPos: Vec3, boneName: String, pose: PoseData, model: ModelOrigin): Vec3 {
        // 获取骨骼的父骨骼
        val bone = model.getBone(boneName)
        // An unknown bone also counts as parentless, so the position is returned as is.
        val parentName = bone?.parentName

        // 如果有父骨骼，按父骨骼局部空间转换
        return if (parentName != null) {
            boneToComponent(localPos, parentName, pose, model)
        } else {
            localPos
        }
    }

    /** 方向向量从骨骼局部空间 → 组件空间（不含平移） */
    private fun boneDirectionToComponent(localDir: Vec3, boneName: String, pose: PoseData, model: ModelOrigin? = null): Vec3 {
        // For a pose not in COMPONENT space the parent chain is applied as in the position path;
        // otherwise only this bone's own animated and static rotation is used. Translation is
        // never applied.
        val boneTransform = pose.getBoneTransform(boneName) ?: return localDir
        val bone = model?.getBone(boneName)
        // This branch needs both the model and the bone. Outside component space, the whole parent
        // chain's rotation is used; translation is dropped by transformDirection.
        if (model != null && bone != null && pose.space != GraphPoseSpace.COMPONENT) {
            val out = Vector3f()
            computeBoneWorldMatrix(boneName, pose, model).transformDirection(
                Vector3f(localDir.x.toFloat(), localDir.y.toFloat(), localDir.z.toFloat()),
                out
            )
            return Vec3(out.x.toDouble(), out.y.toDouble(), out.z.toDouble()).normalize()
        }
        // 包含骨骼静态旋转（与 position 路径 computeBoneWorldMatrix 保持一致）
        val r = boneTransform.rotation
        // Without a model, the static rotation is taken as zero and only the animated rotation
        // applies.
        val staticRot = bone?.rotation ?: Vec3.ZERO
        val totalRot = Vec3(r.x + staticRot.x, r.y + staticRot.y, r.z + staticRot.z)
        // The rotateZYX argument order and the radian values match computeBoneWorldMatrix, so for
        // a single bone both paths rotate the same way.
        val rot = Quaternionf().rotateZYX(
            totalRot.z.toFloat(),
            totalRot.y.toFloat(),
            totalRot.x.toFloat()
        )
        val v = Vector3f(localDir.x.toFloat(), localDir.y.toFloat(), localDir.z.toFloat())
        rot.transform(v)
        return Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble()).normalize()
    }

    /** 递归构建骨骼世界变换矩阵 */
    private fun computeBoneWorldMatrix(
        boneName: String,
        pose: PoseData,
        model: ModelOrigin
    ): Matrix4f {
        // A missing transform counts as rest: zero position, zero rotation, unit scale. A missing
        // bone gives identity and cuts the chain at that point.
        val bone = model.getBone(boneName)
        val boneTransform = pose.getBoneTransform(boneName)
            ?: AnimationPlaybackKeyData(Vec3.ZERO, Vec3.ZERO, Vec3(1.0, 1.0, 1.0))
        if (bone == null) return Matrix4f()

        // 局部矩阵：绕 pivot 的平移 + 旋转（动画旋转 + 骨骼静态旋转）
        val totalRot = Vec3(
            boneTransform.rotation.x + bone.rotation.x,
            boneTransform.rotation.y + bone.rotation.y,
            boneTransform.rotation.z + bone.rotation.z
        )

        val pivotVec = Vector3f(bone.pivot.x.toFloat(), bone.pivot.y.toFloat(), bone.pivot.z.toFloat())
        // Matrix = T(pivot)·T(position)·R·T(−pivot), so the rotation happens about the pivot and
        // the animated position is then added. Only position and rotation enter the matrix; scale
        // is not applied. With pivot (0,24,0), zero rotation and position (0,2,0), the point
        // (0,24,0) maps to (0,26,0).
        val localMatrix = Matrix4f()
            .translate(pivotVec)
            .translate(
                boneTransform.position.x.toFloat(),
                boneTransform.position.y.toFloat(),
                boneTransform.position.z.toFloat()
            )
            .rotateZYX(totalRot.z.toFloat(), totalRot.y.toFloat(), totalRot.x.toFloat())
            .translate(Vector3f(pivotVec).negate())

        // 组件空间姿势：直接返回局部矩阵，不拼接父骨骼层级
        if (pose.space == GraphPoseSpace.COMPONENT) {
            // In a component-space pose each bone's transform is used without its ancestors, and
            // the same rule governs the inverse path in componentToBoneSpace.
            return localMatrix
        }

        // 递归应用父骨骼变换
        val parentName = bone.parentName
        // Each call rebuilds every ancestor matrix, so the cost grows with chain depth.
        return if (parentName != null) {
            val parentMatrix = computeBoneWorldMatrix(parentName, pose, model)
            // mul writes into parentMatrix, which is a fresh matrix from the recursive call, so
            // the result is parent × local and no shared matrix is changed.
            parentMatrix.mul(localMatrix)
        } else {
            localMatrix
        }
    }

    // ========== 辅助 ==========

    private fun rotateYaw(v: Vec3, yaw: Float): Vec3 {
        val cosY = cos(yaw.toDouble())
        val sinY = sin(yaw.toDouble())
        // Rotation about the Y axis. With yaw π/2, cos is 0 and sin is 1, so (1,0,0) becomes
        // (0,0,1) and Y is never changed.
        return Vec3(v.x * cosY - v.z * sinY, v.y, v.x * sinY + v.z * cosY)
    }
}
