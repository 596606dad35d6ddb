/*
 * Converts world-space IK bone targets into local transforms and blends them into a LOCAL pose.
 * Duplicate targets collapse to the last one per bone name, and names the model lacks are dropped.
 * The rest are sorted by hierarchy depth, then name. For each target, the parent's world matrix is
 * found, IkSpaceSolver solves the local transform, and position, rotation and scale are blended by
 * alpha. The output transform map and the matrix cache are shared across iterations, so a child
 * target is solved against its parent's already-blended result.
 */
package cn.velvatec.animation.ik.apply

import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.slf4j.LoggerFactory

/**
 * 将 IK 组件空间的骨骼目标应用到 LOCAL pose。
 */
object IkComponentSpacePoseApplier {
    /** 日志记录器。 */
    private val logger = LoggerFactory.getLogger(IkComponentSpacePoseApplier::class.java)

    /**
     * 把 IK 目标世界矩阵转换并混合到姿态数据中。
     */
    fun apply(
        inputPose: PoseData,
        targets: List<IkComponentBoneTarget>,
        alpha: Float,
        model: ModelOrigin,
        applyPositions: Boolean = true,
        applyRotations: Boolean = true,
        applyScale: Boolean = true,
    ): PoseData {
        // Alpha is clamped to 0..1; at 0, or with no targets, the input pose instance itself is
        // returned.
        val clampedAlpha = alpha.coerceIn(0f, 1f)
        if (clampedAlpha <= 0f || targets.isEmpty()) {
            return inputPose
        }
        // Only LOCAL poses are handled; any other space is logged and returned unchanged.
        if (inputPose.space != GraphPoseSpace.LOCAL) {
            logger.warn(
                "[IkComponentSpacePoseApplier] expected LOCAL pose, got {}; targets={}",
                inputPose.space,
                targets.map { it.boneName },
            )
            return inputPose
        }

        val outputTransforms = inputPose.boneTransforms.toMutableMap()
        // Despite the name, values stored here are world matrices (parent world times blended
        // local) of already-processed bones; the cache is also handed to computeGlobalTransform.
        val localMatrixCache = linkedMapOf<String, Matrix4f>()
        // 按层级深度排序，使父骨骼先于子骨骼求解
        val resolvedTargets = targets
            .associateByLast { it.boneName }
            .values
            .mapNotNull { target ->
                val bone = model.getBone(target.boneName) ?: return@mapNotNull null
                // The target matrix is copied so the caller's Matrix4f is never shared with this
                // pass.
                ResolvedTarget(
                    boneName = target.boneName,
                    bone = bone,
                    worldMatrix = Matrix4f(target.worldMatrix),
                    depth = depthOf(bone),
                )
            }
            .sortedWith(compareBy<ResolvedTarget> { it.depth }.thenBy { it.boneName })

        for (target in resolvedTargets) {
            // A bone with no existing transform starts from a default-constructed key.
            val original = outputTransforms[target.boneName] ?: AnimationPlaybackKeyData()
            // Built from the current output map, so parent lookups see targets blended earlier in
            // this loop.
            val pose = inputPose.copy(boneTransforms = outputTransforms)
            val parentWorld = parentWorldMatrix(
                pose = pose,
                bone = target.bone,
                model = model,
                localMatrixCache = localMatrixCache,
            )
            val localTarget = IkSpaceSolver.solveLocalTransform(
                parentWorld = parentWorld,
                targetWorld = target.worldMatrix,
                bone = target.bone,
            )
            // Each channel blends independently; e.g. alpha 0.5, original position (0,0,0), solved
            // (2,0,0) gives (1,0,0), while disabled channels keep the original.
            val blended = original.copy(
                position = if (applyPositions) blendVec(original.position, localTarget.position, clampedAlpha) else original.position,
                rotation = if (applyRotations) blendRotation(original.rotation, localTarget.rotation, clampedAlpha) else original.rotation,
                scale = if (applyScale) blendVec(original.scale, localTarget.scale, clampedAlpha) else original.scale,
            )
            outputTransforms[target.boneName] = blended
            val localMatrix = IkSpaceSolver.buildLocalMatrix(blended, target.bone)
            localMatrixCache[target.boneName] = Matrix4f(parentWorld).mul(localMatrix)
        }

        return inputPose.copy(boneTransforms = outputTransforms)
    }

    /**
     * 经过解析的目标，包含骨骼引用与层级信息。
     */
    internal data class ResolvedTarget(
        val boneName: String,
        val bone: ModelOriginBone,
        val worldMatrix: Matrix4f,
        val depth: Int,
    )

    /**
     * 获取父骨骼的世界矩阵，用于目标反求。
     */
    private fun parentWorldMatrix(
        pose: PoseData,
        bone: ModelOriginBone,
        model: ModelOrigin,
        localMatrixCache: MutableMap<String, Matrix4f>,
    ): Matrix4f {
        /**
         * A root bone has no parent, so its parent world is the identity.
         */
        val parentName = bone.parentName ?: return Matrix4f()
        localMatrixCache[parentName]?.let { return Matrix4f(it) }
        /**
         * If the parent's global transform cannot be computed, the identity is used.
         */
        return IkSpaceSolver.computeGlobalTransform(pose, parentName, model, localMatrixCache)?.worldMatrix?.let(::Matrix4f)
            ?: Matrix4f()
    }

    /**
     * 计算骨骼在层级中的深度。
     */
    private fun depthOf(bone: ModelOriginBone): Int {
        var depth = 0
        var current = bone.parent
        val visited = linkedSetOf<String>()
        // Depth counts ancestors (root = 0); the visited set stops the walk if a parent chain
        // loops.
        while (current != null && visited.add(current.name)) {
            depth++
            current = current.parent
        }
        return depth
    }

    /**
     * 线性混合向量。
     */
    private fun blendVec(from: Vec3, to: Vec3, alpha: Float): Vec3 {
        // At full alpha, the target is returned as-is without interpolating.
        if (alpha >= 1f) return to
        return from.lerp(to, alpha.toDouble())
    }

    /**
     * 混合旋转欧拉角。
     */
    private fun blendRotation(from: Vec3, to: Vec3, alpha: Float): Vec3 {
        if (alpha >= 1f) return to
        val fromQuat = Quaternionf().rotateZYX(from.z.toFloat(), from.y.toFloat(), from.x.toFloat())
        val toQuat = Quaternionf().rotateZYX(to.z.toFloat(), to.y.toFloat(), to.x.toFloat())
        val blended = Quaternionf()
        fromQuat.slerp(toQuat, alpha, blended)
        val euler = Vector3f()
        blended.getEulerAnglesZYX(euler)
        return Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
    }

    /**
     * 按键选择器将集合转换为映射，后出现的条目覆盖前面的。
     */
    private fun <T : Any, K> Iterable<T>.associateByLast(keySelector: (T) -> K): LinkedHashMap<K, T> {
        // A reassigned key keeps its first insertion position but takes the last value.
        val result = linkedMapOf<K, T>()
        forEach { result[keySelector(it)] = it }
        return result
    }
}
