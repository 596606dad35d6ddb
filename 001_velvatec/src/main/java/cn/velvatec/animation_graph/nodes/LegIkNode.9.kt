package cn.velvatec.animation_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.velvatec.animation.ik.solver.IkChainDefinition
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.slf4j.LoggerFactory
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 腿部 IK 节点 - 输入姿态，输出修改后的姿态
 * 
 * 实现 IkDebugSupport 接口以支持 Caliko 调试可视化
 */
class LegIkNode : NodeInstance(), IkDebugSupport {
    private var legSide: PredictIkLegSide = PredictIkLegSide.LEFT
    private val logger = LoggerFactory.getLogger(LegIkNode::class.java)
    private var lastBendDirComponent: Vec3f? = null    /**
     * 两骨骼解析求解：用余弦定理计算膝盖位置，直接写回链上两根骨骼的起止点。
     *
     * 弯曲方向取极点目标在垂直于链方向平面上的分量；退化时依次回退到当前膝盖方向、
     * 上一次的弯曲方向、固定的 +Z 方向，并保持与上一次弯曲方向同侧。
     */
    private fun applyTwoBoneAnalyticSolve(
        chain: FabrikChain3D,
        target: Vec3f,
        poleTarget: Vec3f,
        poleAngleDeg: Float
    ) {
        if (chain.getNumBones() != 2) return

        val b0 = chain.getBone(0)
        val b1 = chain.getBone(1)
        val root = b0.getStartLocation()
        val l1 = b0.length()
        val l2 = b1.length()
        // Floor of 0.0001 keeps totalLen positive even for zero-length bones, so the later clamp
        // never produces a negative distance.
        val totalLen = (l1 + l2 - 0.0001f).coerceAtLeast(0.0001f)

        val toTarget = Vec3f(target).minus(root)
        var dist = toTarget.length()
        // A target sitting on the root gives no direction to normalise, so the chain is left
        // exactly as it was and lastBendDirComponent is not updated.
        if (dist < 1e-6f){
            return
        }
        val dir = Vec3f(toTarget).normalise()
        // Clamping to totalLen keeps the law-of-cosines inputs reachable; the foot then lands
        // short of an out-of-reach target along dir. totalLen is 0.0001 under l1+l2 so a fully
        // straight leg never yields an exact zero sine and stays bendable.
        if (dist > totalLen){
            dist = totalLen
        }
        val toPole = Vec3f(poleTarget).minus(root)
        val polePlane = Vec3f(dir).times(toPole.dot(dir))
        // Removing the component of toPole along dir leaves only the sideways part, which picks
        // the plane the knee bends in. If the pole lies on the hip-to-foot line this part is zero.
        var bendDir = Vec3f(toPole).minus(polePlane)
        val lastBend = lastBendDirComponent
        var usedLastBend = false
        if (bendDir.length() < 1e-6f) {
            val currentJointToRoot = Vec3f(b0.getEndLocation()).minus(root)
            val currentPlane = Vec3f(dir).times(currentJointToRoot.dot(dir))
            bendDir = Vec3f(currentJointToRoot).minus(currentPlane)
        }
        if (bendDir.length() < 1e-6f) {
            if (lastBend != null && lastBend.length() >= 1e-6f) {
                bendDir = Vec3f(lastBend)
                usedLastBend = true
            } else {
                bendDir = Vec3f(0f, 0f, 1f)
            }
        }
        // A reused last bend is already unit length and already on the chosen side, so it skips
        // normalising, the pole twist and the side flip.
        if (!usedLastBend) {
            bendDir = bendDir.normalise()
            if (poleAngleDeg != 0f) {
                // poleAngle 不只是“把膝盖整体转到另一个平面”，
                // 而是围当前走向轴把膝盖朝向扭转起来。
                val angleRad = Math.toRadians(poleAngleDeg.toDouble()).toFloat()
                bendDir = rotateAroundAxis(bendDir, dir, angleRad)
            }
            // Flipping to the same side as last time stops the knee snapping across when the pole
            // part swaps sign between ticks, at the cost of ignoring a deliberate flip of the
            // pole.
            if (lastBend != null && lastBend.length() >= 1e-6f && bendDir.dot(lastBend) < 0f) {
                bendDir = Vec3f(bendDir).times(-1f)
            }
        }

        // ab is zero when l1 or dist is zero; cosC falls back to 0, putting the knee l1 straight
        // out along bendDir.
        val ab = 2f * l1 * dist
        // 用余弦定理算当前骨长下的折叠角。
        val cosC = if (ab > 1e-6f) {
            ((l1 * l1 + dist * dist - l2 * l2) / ab).coerceIn(-1f, 1f)
        } else {
            0f
        }
        // Clamping cosC to [-1, 1] above keeps this argument non-negative; the extra coerce guards
        // against rounding. Example: l1=l2=1, dist=1 gives cosC=0.5, sinC≈0.866, a 60° angle at
        // the hip.
        val sinC = sqrt((1f - cosC * cosC).coerceAtLeast(0f))

        // 先在数学上得到膝盖位置，再由父子骨实际坐标驱动形成被约束的链。
        val knee = Vec3f(root)
            .plus(Vec3f(dir).times(l1 * cosC).plus(Vec3f(bendDir).times(l1 * sinC)))

        chain.setBaseLocation(Vec3f(root))
        b0.setStartLocation(Vec3f(root))
        b0.setEndLocation(Vec3f(knee))
        b1.setStartLocation(Vec3f(knee))
        // The foot is placed at the clamped distance along dir, so bone 1 keeps length l2 only
        // when the target is reachable within totalLen.
        b1.setEndLocation(Vec3f(root).plus(Vec3f(dir).times(dist)))

        // Stored after every solve that reaches here, so the next call has a side reference and a
        // fallback direction.
        lastBendDirComponent = Vec3f(bendDir)
    }
    

    
    private fun rotateAroundAxis(vector: Vec3f, axis: Vec3f, angleRad: Float): Vec3f {
        val cosA = cos(angleRad)
        val sinA = sin(angleRad)
        // Rodrigues rotation; axis is expected to be unit length, which holds because dir was
        // normalised.
        val rotated = Vec3f(vector).times(cosA)
            .plus(Vec3f(axis).cross(vector).times(sinA))
            .plus(Vec3f(axis).times(axis.dot(vector) * (1 - cosA)))
        return rotated
    }
    
    /**
     * 使用 IkSpaceSolver 将 IK 链的求解结果回写为各骨骼的本地变换
     */
    private fun applyIKResultWithSolver(
        context: GraphContext,
        inputPose: PoseData,
        chain: FabrikChain3D,
        definition: IkChainDefinition,
        model: ModelOrigin,
        matrixCache: MutableMap<String, Matrix4f>,
        influence: Float
    ): PoseData {
        val boneDefinitions = definition.bonePathNames
        val legIkInfluence = influence.coerceIn(0f, 1f)
        val newBoneTransforms = inputPose.boneTransforms.toMutableMap()

        // Pivots are each bone's start plus the last bone's end, so an n-bone chain gives n+1
        // points and index i matches bonePathNames[i] only when both lists are in the same
        // root-to-tip order.
        val solvedChainPivots = mutableListOf<Vec3>().apply {
            repeat(chain.getNumBones()) { i ->
                val bone = chain.getBone(i)
                val start = bone.getStartLocation()
                add(Vec3(start.x.toDouble(), start.y.toDouble(), start.z.toDouble()))
            }
            val lastBone = chain.getBone(chain.getNumBones() - 1)
            val endLoc = lastBone.getEndLocation()
            add(Vec3(endLoc.x.toDouble(), endLoc.y.toDouble(), endLoc.z.toDouble()))
        }

        if (shouldDebugTraceLog() && solvedChainPivots.size >= 3) {
            val hip = solvedChainPivots[0]
            val knee = solvedChainPivots[1]
            val foot = solvedChainPivots[2]
            val vA = hip.subtract(knee)
            val vB = foot.subtract(knee)
            val lenA = vA.length()
            val lenB = vB.length()
            if (lenA > 1e-6 && lenB > 1e-6) {
                val cosA = ((vA.x * vB.x) + (vA.y * vB.y) + (vA.z * vB.z)) / (lenA * lenB)
                val clamped = cosA.coerceIn(-1.0, 1.0)
                val angleDeg = Math.toDegrees(kotlin.math.acos(clamped))
                logger.debug(
                    "LegIkNode '{}' knee angle={}; legSide={}; root={}, joint={}, end={}",
                    id, "%.2f".format(angleDeg), legSide, hip, knee, foot
                )
            } else {
                logger.debug(
                    "LegIkNode '{}' knee angle skipped (degenerate vectors), legSide={}",
                    id, legSide
                )
            }
        }
        
        // 计算原始世界矩阵（用于保持无目标骨骼）
        val originalWorldMatrices = mutableMapOf<String, Matrix4f>()
        // Original world matrices are captured before the loop below writes into matrixCache, so
        // each bone's fallback orientation comes from the input pose rather than the partly solved
        // one.
        for (boneName in boneDefinitions) {
            val bone = model.getBone(boneName) ?: continue
            val cached = matrixCache[boneName]
                ?: IkSpaceSolver.computeGlobalTransform(inputPose, boneName, model, matrixCache)?.worldMatrix
            if (cached != null) {
                originalWorldMatrices[boneName] = Matrix4f(cached)
            } else {
                val parentWorld = bone.parentName?.let { parentName ->
                    matrixCache[parentName]
                        ?: IkSpaceSolver.computeGlobalTransform(inputPose, parentName, model, matrixCache)?.worldMatrix
                        ?: Matrix4f()
                } ?: Matrix4f()
                val localData = inputPose.getBoneTransform(boneName) ?: AnimationPlaybackKeyData()
                originalWorldMatrices[boneName] = Matrix4f(parentWorld).mul(IkSpaceSolver.buildLocalMatrix(localData, bone))
            }
        }
        
        // 应用 IK 结果
        for (i in boneDefinitions.indices) {
            val boneName = boneDefinitions[i]
            val bone = model.getBone(boneName) ?: continue
            val originalData = inputPose.getBoneTransform(boneName) ?: AnimationPlaybackKeyData()
            
            // 获取父世界矩阵
            val parentWorld = bone.parentName?.let { parentName ->
                matrixCache[parentName]
                    ?: IkSpaceSolver.computeGlobalTransform(inputPose, parentName, model, matrixCache)?.worldMatrix
                    ?: Matrix4f()
            } ?: Matrix4f()
            
            // Bones past the end of the solved pivots keep their input transform untouched.
            val solvedStart = solvedChainPivots.getOrNull(i) ?: continue
            
            val targetPivotWorld = solvedStart

            // 构建目标世界矩阵：保证旋转/朝向为 IK 目标，并在中间骨骼上对齐到链的方向
            val originalWorldForBone = originalWorldMatrices[boneName] ?: (Matrix4f(parentWorld).mul(IkSpaceSolver.buildLocalMatrix(originalData, bone)))
            // Only non-last bones have a next pivot to aim at; the last bone and zero-length
            // segments keep their original orientation and only move position.
            val targetWorldMatrix = if (i < boneDefinitions.lastIndex) {
                // 尝试读取下一根骨头的求解后区间，用于构建一个带“链方向”的朝向
                val nextStart = solvedChainPivots.getOrNull(i + 1)
                val segmentDir = nextStart?.subtract(targetPivotWorld)
                if (nextStart != null && segmentDir != null && segmentDir.lengthSqr() > 1e-12) {
                    // 下一根骨骼的 pivot 作为朝向参考传入
                    val childBoneName = boneDefinitions[i + 1]
                    val childBone = model.getBone(childBoneName)
                    val referenceBonePivot = childBone?.pivot
                    IkSpaceSolver.buildTargetMatrixFromPositionAndDirection(
                        targetPivotWorld,
                        segmentDir,
                        originalWorldForBone,
                        bone,
                        referenceBonePivot
                    )
                } else {
                    // fallback：保留原始朝向的位置替换
                    IkSpaceSolver.buildTargetMatrixFromPosition(targetPivotWorld, originalWorldForBone, bone)
                }
            } else {
                IkSpaceSolver.buildTargetMatrixFromPosition(targetPivotWorld, originalWorldForBone, bone)
            }
            
            val solvedLocal = IkSpaceSolver.solveLocalTransform(parentWorld, targetWorldMatrix, bone)

            // Euler angles from the solver can wrap by a full turn; resolving against the input
            // rotation keeps the output continuous frame to frame so blending does not spin the
            // long way.
            val solvedContinuous = solvedLocal.copy(
                rotation = resolveLegIkContinuousEulerRotation(
                    originalData.rotation,
                    solvedLocal.rotation
                )
            )

            if (shouldDebugTraceLog() && hasMeaningfulRotationWrap(solvedLocal.rotation, solvedContinuous.rotation)) {
                logger.debug(
                    "[LegIKRotationContinuity] node={} leg={} tick={} frame={} bone={} originalRot={} rawSolvedRot={} continuousRot={}",
                    id,
                    legSide,
                    resolveCurrentGameTick(context) ?: Long.MIN_VALUE,
                    context.animController.ikSamplingDebugFrameIndex,
                    boneName,
                    originalData.rotation,
                    solvedLocal.rotation,
                    solvedContinuous.rotation
                )
            }

            if (logger.isTraceEnabled) {
                logger.trace(
                    "LegIkNode '{}' writeback: bone={}, targetPivot={}, solvedPos={}, solvedRot={}",
                    id, boneName, targetPivotWorld, solvedContinuous.position, solvedContinuous.rotation
                )
            }

            // 链的根骨骼：读取父骨骼的世界平移
            if (i == 0) {
                val parentTranslation = Vector3f()
                parentWorld.getTranslation(parentTranslation)
            }

            // 检查逆解是否合理（奇点检测）
            val isNaNRotation = solvedContinuous.rotation.x.isNaN() || solvedContinuous.rotation.y.isNaN() || solvedContinuous.rotation.z.isNaN()
            // Only logged; the suspect transform is still written.
            if (solvedLocal.position.length() > 100.0 || isNaNRotation) {
                logger.error("[IK异常] bone={} 逆解值异常！", boneName)
            }

            // influence is clamped to [0, 1]; at 1 the solved data is used as is, otherwise
            // position and scale lerp linearly and rotation goes through quaternion slerp.
            val blendedData = if (legIkInfluence >= 1f) {
                solvedContinuous
            } else {
                AnimationPlaybackKeyData(
                    position = originalData.position.lerp(solvedContinuous.position, legIkInfluence.toDouble()),
                    rotation = lerpRotation(originalData.rotation, solvedContinuous.rotation, legIkInfluence.toDouble()),
                    scale = originalData.scale.lerp(solvedContinuous.scale, legIkInfluence.toDouble())
                )
            }

            newBoneTransforms[boneName] = blendedData

            // 更新 matrixCache：记录刚写入的骨骼本地变换对应的新世界矩阵，供后续链段使用
            val newLocalMatrix = IkSpaceSolver.buildLocalMatrix(blendedData, bone)
            val newWorldMatrix = Matrix4f(parentWorld).mul(newLocalMatrix)
            matrixCache[boneName] = newWorldMatrix
        }
        
        return inputPose.copy(boneTransforms = newBoneTransforms)
    }

    private fun hasMeaningfulRotationWrap(raw: Vec3, continuous: Vec3): Boolean {
        return kotlin.math.abs(raw.x - continuous.x) > 1e-3 ||
            kotlin.math.abs(raw.y - continuous.y) > 1e-3 ||
            kotlin.math.abs(raw.z - continuous.z) > 1e-3
    }
    
    /**
     * 插值旋转向量
     */
    private fun lerpRotation(a: Vec3, b: Vec3, t: Double): Vec3 {
        val qa = Quaternionf()
        // The Euler triple is fed as z, y, x to rotateZYX and read back with getEulerAnglesZYX, so
        // the round trip keeps the same axis order the pose uses.
        qa.rotateZYX(a.z.toFloat(), a.y.toFloat(), a.x.toFloat())
        
        val qb = Quaternionf()
        qb.rotateZYX(b.z.toFloat(), b.y.toFloat(), b.x.toFloat())
        
        val qresult = Quaternionf(qa)
        // Slerp works on quaternions so the blend follows the shortest arc rather than
        // interpolating each Euler angle separately.
        qresult.slerp(qb, t.toFloat())
        
        val euler = Vector3f()
        qresult.getEulerAnglesZYX(euler)
        
        return Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
    }

    /**
     * 旋转链的根骨骼，使 FK 方向（rootPivot → endPivot）对齐到 IK 目标方向（rootPivot → targetPos）。
     */
    private fun orientLegTowardsIKUsingSolver(
        localPose: PoseData,
        definition: IkChainDefinition,
        targetPos: Vec3,
        rootPivot: Vec3,
        endPivot: Vec3,
        model: ModelOrigin
    ): PoseData {
        val boneDefinitions = definition.bonePathNames
        
        // 计算当前 FK 方向和目标方向
        val currentDir = endPivot.subtract(rootPivot)
        val targetDir = targetPos.subtract(rootPivot)
        
        val currentLen = currentDir.length()
        val targetLen = targetDir.length()
        
        // A zero-length FK or target direction has no defined rotation, so the pose is returned
        // unchanged.
        if (currentLen < 1e-5 || targetLen < 1e-5) return localPose
        
        // 归一化方向
        val curUnit = Vector3f(
            (currentDir.x / currentLen).toFloat(),
            (currentDir.y / currentLen).toFloat(),
            (currentDir.z / currentLen).toFloat()
        )
        val tarUnit = Vector3f(
            (targetDir.x / targetLen).toFloat(),
            (targetDir.y / targetLen).toFloat(),
            (targetDir.z / targetLen).toFloat()
        )
        
        // 计算旋转四元数：从当前方向到目标方向
        val rot = Quaternionf().rotationTo(curUnit, tarUnit)
        
        // 应用旋转到根骨骼
        val rootName = boneDefinitions.firstOrNull() ?: return localPose
        val rootTransform = localPose.getBoneTransform(rootName) ?: return localPose
        
        // 计算新的旋转
        val currentRotQuat = Quaternionf().rotateZYX(
            rootTransform.rotation.z.toFloat(),
            rootTransform.rotation.y.toFloat(),
            rootTransform.rotation.x.toFloat()
        )
        
        // rot is applied on the left, so the alignment happens in the parent frame after the
        // bone's existing rotation.
        val newRotQuat = Quaternionf(rot).mul(currentRotQuat)
        
        val euler = Vector3f()
        newRotQuat.getEulerAnglesZYX(euler)
        val finalRot = Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())

        val updatedTransforms = localPose.boneTransforms.toMutableMap()
        updatedTransforms[rootName] = rootTransform.copy(rotation = finalRot)
        
        return localPose.copy(boneTransforms = updatedTransforms)
    }
}
