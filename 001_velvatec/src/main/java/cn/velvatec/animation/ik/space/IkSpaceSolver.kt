/*
 * Converts between per-bone animation keys and world-space matrices, so IK can work on joint
 * positions and hand results back as animation data. Forward kinematics builds each bone's local
 * matrix around its pivot from the pose key plus rest rotation. It multiplies that onto the
 * parent's world matrix recursively, sharing one name-keyed matrix cache across a chain. The
 * target builders turn a desired pivot position, optionally with a direction, into a replacement
 * world matrix. solveLocalTransform then strips the parent matrix and pivot back off to recover
 * position and rest-relative Euler angles.
 */
package cn.velvatec.animation.ik.space

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.model.ModelInstance
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.slf4j.LoggerFactory
import kotlin.math.PI

@Suppress("DuplicatedCode")
object IkSpaceSolver {
    /**
     * Used only by validateConsistency to report mismatches.
     */
    private val logger = LoggerFactory.getLogger(IkSpaceSolver::class.java)

    /**
     * 骨骼在世界坐标系的变换信息
     *
     * @property worldMatrix 世界变换矩阵
     * @property pivotPosition 轴心在世界坐标系的位置 (Minecraft Vec3 格式)
     * @property rotation 归一化后的四元数旋转
     * @property scale 缩放向量
     */
    data class IkGlobalTransform(
        val worldMatrix: Matrix4f,
        val pivotPosition: Vec3,
        val rotation: Quaternionf,
        val scale: Vec3
    )

    /**
     * 构建本地变换矩阵
     *
     * 核心数学逻辑：
     * 1. 以 pivot 为原点的局部坐标系平移
     * 2. 应用动画提供的 position （微移）
     * 3. 应用旋转：静置旋转 (bone.rotation) 加上 动画旋转 (loc.rotation)
     * 4. 应用缩放 (loc.scale)
     * 5. 还原到模型空间
     *
     * @param localData 动画提供的相对本地变换
     * @param bone 模型层面的骨骼静置数据
     * @return 计算出的本地变换矩阵 (相对于父骨骼 Pivot)
     */
    fun buildLocalMatrix(localData: AnimationPlaybackKeyData, bone: ModelOriginBone): Matrix4f {
        // The steps below yield T(pivot)·T(position)·R·S·T(-pivot), so the pivot is moved only by
        // position and everything else rotates and scales about it; solveLocalTransform relies on
        // exactly this order to strip the pivot again.
        val m = Matrix4f()

        // 1. 移动到骨骼原始轴心
        m.translate(bone.pivot.toVector3f())

        // 2. 应用动画位移偏移 (loc.position = (0,0,0) 则为静止姿态)
        m.translate(localData.position.toVector3f())

        // 3. 应用旋转
        // 静置旋转 (Rest Rotation) 是动画的基准
        val combinedRotation = localData.rotation.add(bone.rotation)
        // Rest and animated angles are summed per axis, then applied as one ZYX Euler rotation in
        // radians, the same order solveLocalTransform reads back with getEulerAnglesZYX.
        m.rotateZYX(combinedRotation.toVector3f())

        // 4. 应用缩放
        m.scale(localData.scale.toVector3f())

        // 5. 还原坐标系：将原点从轴心平移回模型空间
        m.translate(bone.pivot.toVector3f().negate())

        return m
    }

    /**
     * 递归计算骨骼在世界空间的变换
     *
     * 递归公式：GlobalTransform(Current) = GlobalTransform(Parent) * LocalMatrix(Current)
     *
     * @param pose 当前动画姿态数据
     * @param boneName 要计算的骨骼名
     * @param model 模型层面的结构信息
     * @param cache 性能缓存：存储已算好的矩阵，避免 FK 链条上的重复计算
     */
    fun computeGlobalTransform(
        pose: PoseData,
        boneName: String,
        model: ModelOrigin,
        cache: MutableMap<String, Matrix4f>
    ): IkGlobalTransform? {
        // Unknown bone names give null, which shows up as a null slot in chain results.
        val bone = model.getBone(boneName) ?: return null

        // 检查缓存
        val cachedMatrix = cache[boneName]
        // A hit reuses the matrix computed earlier with this cache and does not reread the pose,
        // so a cache must not outlive the pose it was filled from.
        if (cachedMatrix != null) {
            return extractGlobalTransform(cachedMatrix, bone)
        }

        // 递归终点：如果没有父骨骼，它的父坐标系就是单位矩阵
        val parentWorldInfo = if (bone.parentName != null) {
            // Parents are resolved before the child is stored, so the cache fills root-to-leaf and
            // each ancestor is computed once per cache.
            computeGlobalTransform(pose, bone.parentName, model, cache)
        } else {
            null
        }

        // Roots, and bones whose parentName is missing from the model, use the identity as parent
        // world matrix.
        val parentWorldMatrix = parentWorldInfo?.worldMatrix ?: Matrix4f()

        // 获取动画姿态
        val localData = pose.getBoneTransform(boneName) ?: AnimationPlaybackKeyData()

        // 计算本地矩阵
        val localMatrix = buildLocalMatrix(localData, bone)

        // 计算世界矩阵：Parent * Local
        val worldMatrix = Matrix4f(parentWorldMatrix).mul(localMatrix)
        // The cache keeps this instance; extractGlobalTransform hands out a copy, so mutating a
        // result's worldMatrix does not corrupt later lookups.
        cache[boneName] = worldMatrix

        return extractGlobalTransform(worldMatrix, bone)
    }

    /**
     * 批量计算骨骼链的全局状态
     */
    fun computeChainGlobalTransforms(
        pose: PoseData,
        boneNames: List<String>,
        model: ModelOrigin
    ): Pair<List<IkGlobalTransform?>, Map<String, Matrix4f>> {
        // One cache for the whole list means shared ancestors are evaluated once; it is returned
        // so callers can read any ancestor's world matrix, e.g. as the parent snapshot for
        // solveLocalTransform.
        val cache = linkedMapOf<String, Matrix4f>()
        // The list keeps the order and length of boneNames, with null for names the model lacks.
        val transforms = boneNames.map { computeGlobalTransform(pose, it, model, cache) }
        return transforms to cache
    }

    /**
     * 逆向还原本地变换（核心解耦逻辑）
     *
     * 如果已经算出了目标世界矩阵和父骨骼矩阵，我们需要把它们减法/逆运算回动画坐标系
     *
     * @param parentWorld 父骨骼在求解前的世界矩阵快照
     * @param targetWorld 求解算法算出的目标世界矩阵
     * @param bone 模型骨骼原始数据
     */
    fun solveLocalTransform(
        parentWorld: Matrix4f,
        targetWorld: Matrix4f,
        bone: ModelOriginBone
    ): AnimationPlaybackKeyData {
        // 求解出的本地矩阵矩阵是：(Old_Parent^-1 * Target)
        val localMatrix = Matrix4f(parentWorld).invert().mul(targetWorld)

        // 我们需要把矩阵加上 pivot 的还原处理
        val pivot = bone.pivot.toVector3f()
        // Since the local matrix has the form T(p)·T(pos)·R·S·T(-p), wrapping it as
        // T(-p)·local·T(p) leaves T(pos)·R·S. Example: a bone only rotated about pivot (0,8,0) has
        // a nonzero local translation, yet mCore's translation is (0,0,0).
        val mCore = Matrix4f().translate(Vector3f(pivot).negate()).mul(localMatrix).translate(pivot)

        val pos = Vector3f()
        mCore.getTranslation(pos)

        val quat = Quaternionf()
        // getNormalizedRotation divides scale out of the basis first, so a scaled target still
        // yields a unit quaternion.
        mCore.getNormalizedRotation(quat)

        // 核心：通过减法反向剥离动画坐标系
        val staticRotationRad = bone.rotation.toVector3f()
        val euler = Vector3f()
        quat.getEulerAnglesZYX(euler) // 返回值是弧度

        // 分量计算后将弧度归一到 [-π, π]
        val localRotX = wrapAngle((euler.x - staticRotationRad.x).toDouble())
        val localRotY = wrapAngle((euler.y - staticRotationRad.y).toDouble())
        val localRotZ = wrapAngle((euler.z - staticRotationRad.z).toDouble())

        // Scale is always reset to 1, so any scale in targetWorld is dropped from the returned
        // key.
        return AnimationPlaybackKeyData(
            position = Vec3(pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble()),
            rotation = Vec3(localRotX, localRotY, localRotZ),
            scale = Vec3(1.0, 1.0, 1.0)
        )
    }

    // ================= Helper / Math Utils =================

    private fun extractGlobalTransform(worldMatrix: Matrix4f, bone: ModelOriginBone): IkGlobalTransform {
        val pivotLocal = bone.pivot.toVector3f()
        // pivotPosition is where the bone's model-space pivot lands under the world matrix, the
        // joint position IK works with.
        val pivotGlobal = worldMatrix.transformPosition(pivotLocal, Vector3f())
        val rotation = Quaternionf()
        worldMatrix.getNormalizedRotation(rotation)
        val scale = Vector3f()
        worldMatrix.getScale(scale)

        // The matrix is copied so the cached instance stays private to the cache.
        return IkGlobalTransform(
            worldMatrix = Matrix4f(worldMatrix),
            pivotPosition = Vec3(pivotGlobal.x.toDouble(), pivotGlobal.y.toDouble(), pivotGlobal.z.toDouble()),
            rotation = rotation,
            scale = Vec3(scale.x.toDouble(), scale.y.toDouble(), scale.z.toDouble())
        )
    }

    /**
     * Adds or subtracts whole turns until the angle lies in [-π, π]; example 7.0 becomes 7.0 − 2π
     * ≈ 0.717.
     */
    private fun wrapAngle(angle: Double): Double {
        var a = angle
        while (a > PI) a -= 2 * PI
        while (a < -PI) a += 2 * PI
        return a
    }

    private fun Vec3.toVector3f(): Vector3f = Vector3f(x.toFloat(), y.toFloat(), z.toFloat())

    /**
     * 按目标轴心位置重建世界矩阵，保持原始旋转与缩放
     *
     * @param targetPivotPos 期望的轴心世界位置
     * @param originalWorld  骨骼原始（未经 IK 修改）的世界变换矩阵
     * @param bone           模型骨骼静置数据（提供 pivot）
     */
    fun buildTargetMatrixFromPosition(
        targetPivotPos: Vec3,
        originalWorld: Matrix4f,
        bone: ModelOriginBone
    ): Matrix4f {
        // Keeps originalWorld's rotation and scale and only moves it: the pivot, rotated then
        // scaled per axis, is subtracted from targetPivotPos. With uniform scale the rebuilt T·R·S
        // matrix maps the pivot exactly onto targetPivotPos.
        val originalRot = Quaternionf()
        originalWorld.getNormalizedRotation(originalRot)

        val originalScale = Vector3f()
        originalWorld.getScale(originalScale)

        val pivot = bone.pivot.toVector3f()
        val rotatedPivot = Vector3f(pivot).also { originalRot.transform(it) }
            .mul(originalScale)

        val boneRootPos = Vector3f(targetPivotPos.toVector3f()).sub(rotatedPivot)
        return Matrix4f().translate(boneRootPos).rotate(originalRot).scale(originalScale)
    }

    fun buildTargetMatrixFromPositionAndDeltaDirection(
        targetPivotPos: Vec3,
        originalDirection: Vec3?,
        targetDirection: Vec3,
        originalWorld: Matrix4f,
        bone: ModelOriginBone
    ): Matrix4f {
        // With no reference direction there is no delta to apply, so only the position changes;
        // the same fallback applies when either direction has near-zero or non-finite length.
        if (originalDirection == null) {
            return buildTargetMatrixFromPosition(targetPivotPos, originalWorld, bone)
        }

        val oldDir = originalDirection.toNormalizedVector3f()
            ?: return buildTargetMatrixFromPosition(targetPivotPos, originalWorld, bone)
        val newDir = targetDirection.toNormalizedVector3f()
            ?: return buildTargetMatrixFromPosition(targetPivotPos, originalWorld, bone)

        val originalRot = Quaternionf()
        originalWorld.getNormalizedRotation(originalRot)

        // The delta is multiplied on the left, so it swings the bone in world space after its
        // original orientation rather than in its local frame.
        val deltaRot = rotationBetweenNormals(oldDir, newDir)
        val targetRot = Quaternionf(deltaRot).mul(originalRot).normalize()

        val originalScale = Vector3f()
        originalWorld.getScale(originalScale)

        // Here the pivot is scaled before rotating, matching the T·R·S order of the returned
        // matrix.
        val rotatedPivot = bone.pivot.toVector3f().mul(originalScale)
        targetRot.transform(rotatedPivot)

        val boneRootPos = targetPivotPos.toVector3f().sub(rotatedPivot)
        return Matrix4f().translate(boneRootPos).rotate(targetRot).scale(originalScale)
    }

    fun buildTargetMatrixFromPositionAndDirection(
        targetPivotPos: Vec3,
        direction: Vec3,
        originalWorld: Matrix4f,
        bone: ModelOriginBone,
        nextBonePivotLocal: Vec3? = null
    ): Matrix4f {
        // Minecraft's Vec3.normalize returns a zero vector for very short input, which this test
        // catches and turns into a position-only move.
        val targetDir = direction.normalize()
        if (targetDir.length() < 1e-6) {
            return buildTargetMatrixFromPosition(targetPivotPos, originalWorld, bone)
        }

        val originalRot = Quaternionf()
        originalWorld.getNormalizedRotation(originalRot)

        // The bone's current direction is the world vector from its own pivot to the next bone's
        // pivot under originalWorld or, without a next bone, its local -Y axis rotated into world
        // space.
        val originalDir = if (nextBonePivotLocal != null) {
            val boneRootPos = originalWorld.transformPosition(bone.pivot.toVector3f(), Vector3f())
            val nextPivotWorld = originalWorld.transformPosition(nextBonePivotLocal.toVector3f(), Vector3f())
            Vector3f(nextPivotWorld).sub(boneRootPos)
        } else {
            Vector3f(0f, -1f, 0f).also { originalRot.transform(it) }
        }

        val originalLen = originalDir.length()
        // Coincident pivots give no usable direction, so only the position is moved.
        if (originalLen < 1e-6f) {
            return buildTargetMatrixFromPosition(targetPivotPos, originalWorld, bone)
        }
        originalDir.div(originalLen)

        val targetDirF = targetDir.toVector3f()
        val deltaRot = Quaternionf().rotationTo(originalDir, targetDirF)
        // Left-multiplied as in the delta variant, so the swing applies in world space on top of
        // the original orientation.
        val targetRot = Quaternionf(deltaRot).mul(originalRot)

        val rotatedPivot = bone.pivot.toVector3f()
            .also { targetRot.transform(it) }

        val boneRootPos = targetPivotPos.toVector3f().sub(rotatedPivot)
        // Unlike the other two builders, no scale is applied and the pivot offset is unscaled, so
        // the result is rotation plus translation only.
        return Matrix4f().translate(boneRootPos).rotate(targetRot)
    }


    /**
     * Returns null for lengths below 1e-6 or non-finite, letting callers fall back instead of
     * dividing by zero.
     */
    private fun Vec3.toNormalizedVector3f(): Vector3f? {
        val v = this.toVector3f()
        val len = v.length()
        if (len < 1e-6f || !len.isFinite()) return null
        return v.div(len)
    }

    private fun rotationBetweenNormals(from: Vector3f, to: Vector3f): Quaternionf {
        // Clamping keeps rounding on unit vectors from pushing dot just outside [-1, 1].
        val dot = from.dot(to).coerceIn(-1f, 1f)

        if (dot > 0.999999f) {
            return Quaternionf()
        }

        // Opposite vectors have no unique shortest arc, so a half-turn is made about an axis
        // perpendicular to from: cross with X, or with Y when from lies along X. Example: from
        // (1,0,0) to (-1,0,0) yields 180° about (0,0,1).
        if (dot < -0.999999f) {
            var axis = Vector3f(from).cross(Vector3f(1f, 0f, 0f))
            if (axis.lengthSquared() < 1e-6f) {
                axis = Vector3f(from).cross(Vector3f(0f, 1f, 0f))
            }
            if (axis.lengthSquared() < 1e-6f) {
                axis = Vector3f(0f, 0f, 1f)
            } else {
                axis.normalize()
            }
            return Quaternionf().fromAxisAngleRad(axis, Math.PI.toFloat())
        }

        return Quaternionf().rotationTo(from, to)
    }

    /**
     * 验证 IkSpaceSolver 计算的世界变换与 ModelBonePose 的一致性
     *
     * @param pose 当前动画姿态数据
     * @param boneName 要验证的骨骼名
     * @param model 模型层面的结构信息
     * @param modelInstance 模型实例（包含 ModelBonePose）
     * @param threshold 允许的误差阈值（默认 0.0001）
     * @return 轴心位置误差（超过阈值会记录警告；缺少骨骼或姿态时为 Float.MAX_VALUE）
     */
    fun validateConsistency(
        pose: PoseData,
        boneName: String,
        model: ModelOrigin,
        modelInstance: ModelInstance,
        threshold: Float = 0.0001f
    ): Float {
        // A fresh cache forces recomputation from the pose instead of reusing earlier matrices.
        val cache = linkedMapOf<String, Matrix4f>()
        val solverTransform = computeGlobalTransform(pose, boneName, model, cache) ?: return Float.MAX_VALUE

        // Either source missing yields Float.MAX_VALUE, returned without logging.
        val bonePose = modelInstance.pose.bonePoses[boneName] ?: return Float.MAX_VALUE

        val bonePoseSpace = bonePose.getSpaceBonePivot(Vec3.ZERO, 1.0f)
        val solverSpace = solverTransform.pivotPosition.toVector3f()

        // The error is the straight-line distance between the two pivot positions.
        val maxError = Vector3f(solverSpace).sub(bonePoseSpace).length()

        if (maxError > threshold) {
            logger.warn(
                "[IkSpaceSolver] 一致性告警: bone={}, diff={}, solver={}, bonePose={}",
                boneName, maxError, solverSpace, bonePoseSpace
            )
        }

        return maxError
    }
}
