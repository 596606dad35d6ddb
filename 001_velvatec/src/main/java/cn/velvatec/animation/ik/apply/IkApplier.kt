/*
 * Writes inverse-kinematics results back into animation poses and seeds FABRIK chains from poses.
 * syncChainFromPose fills a chain's base and bone segments from a pose before solving. After
 * solving, applyIkResultToPoseData turns each FABRIK segment's direction into a rotation delta and
 * composes it onto the bone's existing Euler rotation. Two-bone chains take a separate path that
 * also writes positions as offsets from model pivots. applySolvedPivotsToLocalPose instead takes
 * solved pivot positions, builds component-space target matrices through IkSpaceSolver and hands
 * them to IkComponentSpacePoseApplier. Euler rotations are held as x, y, z angles and are
 * converted to quaternions in ZYX order for composition and blending.
 */
package cn.velvatec.animation.ik.apply

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.velvatec.animation.ik.solver.IkChainDefinition
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f
import org.slf4j.LoggerFactory
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * IK 结果写回工具。
 *
 * 职责：
 * - 将求解出的关节位置写回 PoseData
 * - 将 PoseData（通过骨骼绝对位置）同步到 FABRIK chain
 * - 两骨骼链按 FABRIK 结果写回根、中、末端骨骼的位置与旋转
 *
 * 设计原则：
 * - 多骨骼链使用 FABRIK 结果计算方向，通过四元数复合叠加到原始旋转上
 *
 * 边界：
 * - 不负责求解 IK（那是求解器的职责）
 */
object IkApplier {

    private val logger = LoggerFactory.getLogger(IkApplier::class.java)

    /** 参考轴（全局 Y 轴） */
    private val REF_AXIS = Vector3f(0f, 1f, 0f)

    /**
     * 将求解出的枢轴位置转换为组件空间目标矩阵，并写回 LOCAL 姿态。
     */
    fun applySolvedPivotsToLocalPose(
        inputPose: PoseData,
        bonePathNames: List<String>,
        solvedPivots: List<Vec3>,
        model: ModelOrigin,
        influence: Float,
        applyPositions: Boolean = true
    ): PoseData {
        // Influence is clamped to 0..1. Zero influence, no bone names or no pivots returns the
        // same input instance untouched.
        val alpha = influence.coerceIn(0f, 1f)
        if (alpha <= 0f || bonePathNames.isEmpty() || solvedPivots.isEmpty()) {
            return inputPose
        }
        // Only LOCAL poses are accepted. Any other space is logged and the input is returned
        // unchanged.
        if (inputPose.space != GraphPoseSpace.LOCAL) {
            logger.warn(
                "[IkApplier] solved-pivot writeback expected LOCAL pose, got {}; bones={}",
                inputPose.space,
                bonePathNames
            )
            return inputPose
        }

        // Entries beyond the shorter list are ignored. For example, 4 names and 3 pivots process
        // only the first 3 bones.
        val applyCount = minOf(bonePathNames.size, solvedPivots.size)
        if (applyCount <= 0) {
            return inputPose
        }

        val chainBoneNames = bonePathNames.take(applyCount)
        // The destructuring takes only the first component, the per-bone global transforms indexed
        // like chainBoneNames. A bone whose entry is null or absent is skipped below.
        val (chainTransforms) = IkSpaceSolver.computeChainGlobalTransforms(inputPose, chainBoneNames, model)
        val targets = ArrayList<IkComponentBoneTarget>()
        for (index in 0 until applyCount) {
            val boneName = chainBoneNames[index]
            val bone = model.getBone(boneName) ?: continue
            val originalGlobal = chainTransforms.getOrNull(index) ?: continue
            // With applyPositions false the bone keeps its current global pivot, but its direction
            // below is still taken from the solved pivots.
            val targetPivot = if (applyPositions) solvedPivots[index] else originalGlobal.pivotPosition
            // Every bone except the last aims at the next solved pivot. The last bone has no
            // following joint, so it gets only a position target, and no target at all when
            // positions are not applied, which leaves its rotation as posed.
            val targetWorld = if (index < applyCount - 1) {
                val direction = solvedPivots.getOrNull(index + 1)?.subtract(solvedPivots[index])
                // Coincident solved pivots (squared distance at or below 1e-12) give no usable
                // direction, so only the position-based target is built for that bone.
                if (direction != null && direction.lengthSqr() > 1e-12) {
                    // The original direction is null when the next bone's global transform is
                    // missing, and it is passed through as null.
                    val originalDirection = chainTransforms.getOrNull(index + 1)
                        ?.pivotPosition
                        ?.subtract(originalGlobal.pivotPosition)
                    IkSpaceSolver.buildTargetMatrixFromPositionAndDeltaDirection(
                        targetPivotPos = targetPivot,
                        originalDirection = originalDirection,
                        targetDirection = direction,
                        originalWorld = originalGlobal.worldMatrix,
                        bone = bone
                    )
                } else {
                    IkSpaceSolver.buildTargetMatrixFromPosition(
                        targetPivotPos = targetPivot,
                        originalWorld = originalGlobal.worldMatrix,
                        bone = bone
                    )
                }
            } else if (applyPositions) {
                IkSpaceSolver.buildTargetMatrixFromPosition(
                    targetPivotPos = targetPivot,
                    originalWorld = originalGlobal.worldMatrix,
                    bone = bone
                )
            } else {
                null
            }
            // Bones without a target are left out of the list given to the component-space
            // applier.
            if (targetWorld != null) {
                targets.add(
                    IkComponentBoneTarget(
                        boneName = boneName,
                        worldMatrix = targetWorld
                    )
                )
            }
        }
        // The applier blends the targets by alpha and writes them into the LOCAL pose. Rotations
        // are always requested here.
        return IkComponentSpacePoseApplier.apply(
            inputPose = inputPose,
            targets = targets,
            alpha = alpha,
            model = model,
            applyPositions = applyPositions,
            applyRotations = true
        )
    }

    /**
     * 将 FABRIK 求解结果写回 PoseData 的旋转字段。
     *
     * 两骨骼链（chain 有 2 根骨骼且 bonePathNames 至少 3 项）单独写回位置与旋转，其余只写回旋转。
     */
    fun applyIkResultToPoseData(
        inputPose: PoseData,
        chain: FabrikChain3D,
        definition: IkChainDefinition,
        model: ModelOrigin
    ): PoseData {
        // A clamped influence of zero returns the input instance.
        val influence = definition.influence.coerceIn(0f, 1f)
        if (influence <= 0f) return inputPose

        val numBones = chain.numBones
        if (numBones == 0) return inputPose

        val transforms = inputPose.boneTransforms.toMutableMap()
        val bonePathNames = definition.bonePathNames

        // Two-bone chains that have at least a root, mid and end name take the dedicated path,
        // which also writes positions. A two-bone chain with fewer names falls through to
        // rotation-only handling.
        if (numBones == 2 && bonePathNames.size >= 3) {
            return applyTwoBoneIkResult(inputPose, chain, definition, model, influence)
        }

        // Rest directions come from the model pivots of consecutive path bones. The last path bone
        // therefore has no entry and keeps its rotation.
        val bindPoseDirections = computeBindPoseDirections(bonePathNames, model)

        // FABRIK bones are matched to pose bones by name, not by index. Unnamed bones, names
        // outside the path, and bones without a pose transform are skipped.
        for (i in 0 until numBones) {
            val fbBone = chain.getBone(i)
            val boneName = fbBone.name ?: continue

            if (!bonePathNames.contains(boneName)) continue

            val originalTransform = transforms[boneName] ?: continue
            val start = fbBone.startLocation
            val end = fbBone.endLocation

            // A degenerate segment of length at most about 1e-4 yields null, and that bone is left
            // as it was.
            val solvedDir = computeNormalizedDirection(
                start.x.toDouble(), start.y.toDouble(), start.z.toDouble(),
                end.x.toDouble(), end.y.toDouble(), end.z.toDouble()
            ) ?: continue

            val bindDir = bindPoseDirections[boneName]
            // The rotation that carries the rest direction onto the solved direction is applied on
            // top of the current rotation. The existing rotation serves as a base rather than
            // being replaced.
            val solvedRotation = if (bindDir != null) {
                computeRotationFromBindPoseQuaternion(bindDir, solvedDir, originalTransform.rotation)
            } else {
                originalTransform.rotation
            }

            // At full influence the solved rotation is used directly. Otherwise it is slerped from
            // the original; for example, influence 0.5 gives the orientation halfway along the
            // arc.
            val blendedRotation = if (influence >= 1f) {
                solvedRotation
            } else {
                lerpRotation(
                    from = originalTransform.rotation,
                    to = solvedRotation,
                    alpha = influence.toDouble()
                )
            }
            // Only the rotation is replaced; all other fields are copied from the original
            // transform.
            transforms[boneName] = originalTransform.copy(rotation = blendedRotation)
        }

        return inputPose.copy(boneTransforms = transforms)
    }

    /**
     * Writes a solved two-bone chain back as local offsets and rotations for the first three path
     * names. FABRIK bone 0 supplies the root and mid joint positions, and the end of bone 1
     * supplies the end joint. Each written position is the IK joint position minus the model
     * pivot, the inverse of the pivot-plus-position rule in getAbsolutePosition. If any of the
     * three bones is missing from the model, the input is returned unchanged.
     */
    private fun applyTwoBoneIkResult(
        inputPose: PoseData,
        chain: FabrikChain3D,
        definition: IkChainDefinition,
        model: ModelOrigin,
        influence: Float
    ): PoseData {
        val transforms = inputPose.boneTransforms.toMutableMap()
        val bonePathNames = definition.bonePathNames

        val rootBoneName = bonePathNames.getOrNull(0) ?: return inputPose
        val midBoneName = bonePathNames.getOrNull(1) ?: return inputPose
        val endBoneName = bonePathNames.getOrNull(2) ?: return inputPose

        val rootBone = model.getBone(rootBoneName) ?: return inputPose
        val midBone = model.getBone(midBoneName) ?: return inputPose
        val endBone = model.getBone(endBoneName) ?: return inputPose

        // Bones that exist in the model but are absent from the pose start from a
        // default-constructed key.
        val originalRootTransform = transforms[rootBoneName] ?: AnimationPlaybackKeyData()
        val originalMidTransform = transforms[midBoneName] ?: AnimationPlaybackKeyData()
        val originalEndTransform = transforms[endBoneName] ?: AnimationPlaybackKeyData()

        val bone0 = chain.getBone(0)
        val bone1 = chain.getBone(1)

        val ikRootPos = bone0.startLocation
        val ikMidPos = bone0.endLocation
        val ikEndPos = bone1.endLocation

        // The reference is the model's rest direction from the root pivot to the mid pivot, not
        // the currently posed direction, so the delta is measured from the rest pose.
        val fkRootDir = computeNormalizedDirection(
            rootBone.pivot.x, rootBone.pivot.y, rootBone.pivot.z,
            midBone.pivot.x, midBone.pivot.y, midBone.pivot.z
        )
        val ikRootDir = computeNormalizedDirection(
            ikRootPos.x.toDouble(), ikRootPos.y.toDouble(), ikRootPos.z.toDouble(),
            ikMidPos.x.toDouble(), ikMidPos.y.toDouble(), ikMidPos.z.toDouble()
        )

        val rootRotation = if (fkRootDir != null && ikRootDir != null) {
            computeRotationFromBindPoseQuaternion(fkRootDir, ikRootDir, originalRootTransform.rotation)
        } else {
            originalRootTransform.rotation
        }

        // The root position becomes the IK base position relative to the root pivot. For example,
        // a pivot at (0, 24, 0) and an IK root at (0, 24, 1) give the offset (0, 0, 1).
        val rootPosOffset = Vec3(
            ikRootPos.x - rootBone.pivot.x,
            ikRootPos.y - rootBone.pivot.y,
            ikRootPos.z - rootBone.pivot.z
        )

        val blendedRootRotation = if (influence >= 1f) {
            rootRotation
        } else {
            lerpRotation(originalRootTransform.rotation, rootRotation, influence.toDouble())
        }
        // Positions blend linearly from the existing offset toward the IK offset by the same
        // influence used for rotation.
        val blendedRootPosition = if (influence >= 1f) {
            rootPosOffset
        } else {
            originalRootTransform.position.lerp(rootPosOffset, influence.toDouble())
        }
        transforms[rootBoneName] = originalRootTransform.copy(
            position = blendedRootPosition,
            rotation = blendedRootRotation
        )

        // The mid bone repeats the root steps, using the rest direction from mid pivot to end
        // pivot and the solved direction of the second segment.
        val fkMidDir = computeNormalizedDirection(
            midBone.pivot.x, midBone.pivot.y, midBone.pivot.z,
            endBone.pivot.x, endBone.pivot.y, endBone.pivot.z
        )
        val ikMidDir = computeNormalizedDirection(
            ikMidPos.x.toDouble(), ikMidPos.y.toDouble(), ikMidPos.z.toDouble(),
            ikEndPos.x.toDouble(), ikEndPos.y.toDouble(), ikEndPos.z.toDouble()
        )

        val midRotation = if (fkMidDir != null && ikMidDir != null) {
            computeRotationFromBindPoseQuaternion(fkMidDir, ikMidDir, originalMidTransform.rotation)
        } else {
            originalMidTransform.rotation
        }

        val midPosOffset = Vec3(
            ikMidPos.x - midBone.pivot.x,
            ikMidPos.y - midBone.pivot.y,
            ikMidPos.z - midBone.pivot.z
        )

        val blendedMidRotation = if (influence >= 1f) {
            midRotation
        } else {
            lerpRotation(originalMidTransform.rotation, midRotation, influence.toDouble())
        }
        val blendedMidPosition = if (influence >= 1f) {
            midPosOffset
        } else {
            originalMidTransform.position.lerp(midPosOffset, influence.toDouble())
        }
        transforms[midBoneName] = originalMidTransform.copy(
            position = blendedMidPosition,
            rotation = blendedMidRotation
        )

        // The end bone receives only a position; its rotation stays as posed.
        val endPosOffset = Vec3(
            ikEndPos.x - endBone.pivot.x,
            ikEndPos.y - endBone.pivot.y,
            ikEndPos.z - endBone.pivot.z
        )
        val blendedEndPosition = if (influence >= 1f) {
            endPosOffset
        } else {
            originalEndTransform.position.lerp(endPosOffset, influence.toDouble())
        }
        transforms[endBoneName] = originalEndTransform.copy(
            position = blendedEndPosition
        )

        return inputPose.copy(boneTransforms = transforms)
    }

    /**
     * Maps each path bone except the last to the unit direction from its model pivot to the next
     * bone's pivot. Pairs with a missing bone or coincident pivots get no entry, and fewer than
     * two names give an empty map.
     */
    private fun computeBindPoseDirections(
        bonePathNames: List<String>,
        model: ModelOrigin
    ): Map<String, Vec3> {
        val directions = mutableMapOf<String, Vec3>()

        for (i in 0 until bonePathNames.size - 1) {
            val currentBoneName = bonePathNames[i]
            val nextBoneName = bonePathNames[i + 1]

            val currentBone = model.getBone(currentBoneName) ?: continue
            val nextBone = model.getBone(nextBoneName) ?: continue

            val currentPivot = currentBone.pivot
            val nextPivot = nextBone.pivot

            val dir = computeNormalizedDirection(
                currentPivot.x, currentPivot.y, currentPivot.z,
                nextPivot.x, nextPivot.y, nextPivot.z
            )
            if (dir != null) {
                directions[currentBoneName] = dir
            }
        }

        return directions
    }

    /**
     * Returns the unit vector from start to end, or null when the squared length is at most 1e-8
     * (length at most 1e-4). For example, start (0, 0, 0) and end (3, 0, 4) give length 5 and the
     * result (0.6, 0, 0.8).
     */
    private fun computeNormalizedDirection(
        startX: Double, startY: Double, startZ: Double,
        endX: Double, endY: Double, endZ: Double
    ): Vec3? {
        val dirX = endX - startX
        val dirY = endY - startY
        val dirZ = endZ - startZ

        val lengthSq = dirX * dirX + dirY * dirY + dirZ * dirZ
        if (lengthSq <= 1e-8) return null

        val length = sqrt(lengthSq)
        return Vec3(dirX / length, dirY / length, dirZ / length)
    }

    /**
     * Builds the shortest-arc rotation from bindDir to solvedDir and left-multiplies it onto the
     * original rotation, so the delta acts in the frame of the directions after the original
     * orientation. Euler input is read as x, y, z angles composed in ZYX order and is converted
     * back the same way. For example, with a zero original rotation, bind (0, 1, 0) and solved (1,
     * 0, 0) give a quarter turn about Z, returned as z = -π/2.
     */
    private fun computeRotationFromBindPoseQuaternion(
        bindDir: Vec3,
        solvedDir: Vec3,
        originalRotation: Vec3
    ): Vec3 {
        val bindNorm =
            Vector3f(bindDir.x.toFloat(), bindDir.y.toFloat(), bindDir.z.toFloat()).normalize()
        val solvedNorm =
            Vector3f(solvedDir.x.toFloat(), solvedDir.y.toFloat(), solvedDir.z.toFloat()).normalize()

        val deltaQuat = Quaternionf().rotationTo(bindNorm, solvedNorm)

        val originalQuat = Quaternionf().rotateZYX(
            originalRotation.z.toFloat(),
            originalRotation.y.toFloat(),
            originalRotation.x.toFloat()
        )

        val resultQuat = Quaternionf(deltaQuat).mul(originalQuat)

        return quaternionToEulerZYX(resultQuat)
    }

    /**
     * Reads the quaternion back as Euler angles that match rotateZYX(z, y, x), keeping the x, y
     * and z angles in the Vec3's x, y and z.
     */
    private fun quaternionToEulerZYX(q: Quaternionf): Vec3 {
        val euler = Vector3f()
        q.getEulerAnglesZYX(euler)
        return Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
    }

    /**
     * Euler-based variant. It measures yaw as atan2(x, z) and pitch as the negated elevation of
     * each direction, adds the differences to x and y, and keeps z. A direction of (1, 0, 0) has
     * yaw π/2 and pitch 0, and straight up (0, 1, 0) has pitch -π/2.
     */
    @Deprecated("使用四元数版本", ReplaceWith("computeRotationFromBindPoseQuaternion(bindDir, solvedDir, originalRotation)"))
    private fun computeRotationFromBindPose(
        bindDir: Vec3,
        solvedDir: Vec3,
        originalRotation: Vec3
    ): Vec3 {
        val bindYaw = atan2(bindDir.x, bindDir.z)
        val bindHorizontalLen = sqrt(bindDir.x * bindDir.x + bindDir.z * bindDir.z)
        val bindPitch = -atan2(bindDir.y, bindHorizontalLen)

        val solvedYaw = atan2(solvedDir.x, solvedDir.z)
        val solvedHorizontalLen = sqrt(solvedDir.x * solvedDir.x + solvedDir.z * solvedDir.z)
        val solvedPitch = -atan2(solvedDir.y, solvedHorizontalLen)

        val deltaYaw = solvedYaw - bindYaw
        val deltaPitch = solvedPitch - bindPitch

        return Vec3(
            originalRotation.x + deltaPitch,
            originalRotation.y + deltaYaw,
            originalRotation.z
        )
    }

    /**
     * Turns a direction into absolute angles with the same yaw and pitch convention as above,
     * keeping the given roll. For example, (0, 0, 1) gives pitch 0 and yaw 0.
     */
    private fun computeAbsoluteRotation(
        solvedDir: Vec3,
        originalRoll: Double
    ): Vec3 {
        val yaw = atan2(solvedDir.x, solvedDir.z)
        val horizontalLen = sqrt(solvedDir.x * solvedDir.x + solvedDir.z * solvedDir.z)
        val pitch = -atan2(solvedDir.y, horizontalLen)
        return Vec3(pitch, yaw, originalRoll)
    }

    /**
     * 从 PoseData 同步骨骼绝对位置到 FABRIK chain。
     * LOCAL 姿态且提供模型时使用 IkSpaceSolver 计算的全局枢轴位置，否则使用枢轴加位置偏移。
     */
    fun syncChainFromPose(
        chain: FabrikChain3D,
        pose: PoseData,
        bonePathNames: List<String>,
        model: ModelOrigin? = null
    ) {
        // An empty chain or an empty path leaves the chain unchanged.
        val numBones = chain.numBones
        if (numBones == 0 || bonePathNames.isEmpty()) return

        // The global path is used only when every path bone has a global transform. A single null
        // entry drops to the pivot-plus-offset fallback below.
        if (model != null && pose.space == GraphPoseSpace.LOCAL) {
            val (chainTransforms) = IkSpaceSolver.computeChainGlobalTransforms(pose, bonePathNames, model)
            if (chainTransforms.none { it == null }) {
                val pivotPositions = chainTransforms.map { it!!.pivotPosition }
                val basePos = pivotPositions.firstOrNull() ?: return
                chain.baseLocation = Vec3f(basePos.x.toFloat(), basePos.y.toFloat(), basePos.z.toFloat())
                // Segment i runs from pivot i to pivot i+1, so the chain needs one more name than
                // bones. For example, 3 names and 2 bones fill both segments, while 2 names and 2
                // bones fill only the first.
                val maxSegments = minOf(numBones, pivotPositions.size - 1)
                for (i in 0 until maxSegments) {
                    val startPos = pivotPositions[i]
                    val endPos = pivotPositions[i + 1]
                    val fbBone = chain.getBone(i)
                    fbBone.startLocation = Vec3f(startPos.x.toFloat(), startPos.y.toFloat(), startPos.z.toFloat())
                    fbBone.endLocation = Vec3f(endPos.x.toFloat(), endPos.y.toFloat(), endPos.z.toFloat())
                }
                // Returning here keeps the fallback from overwriting the global positions.
                return
            }
        }

        val firstBoneName = bonePathNames.firstOrNull() ?: return
        val basePos = getAbsolutePosition(pose, model, firstBoneName) ?: return
        chain.baseLocation = basePos

        // The fallback uses the same segment rule. A bone without a pose transform leaves its
        // segment as it already was in the chain.
        for (i in 0 until minOf(numBones, bonePathNames.size - 1)) {
            val boneName = bonePathNames.getOrNull(i) ?: continue
            val nextBoneName = bonePathNames.getOrNull(i + 1) ?: continue

            val startPos = getAbsolutePosition(pose, model, boneName) ?: continue
            val endPos = getAbsolutePosition(pose, model, nextBoneName) ?: continue

            val fbBone = chain.getBone(i)
            fbBone.startLocation = startPos
            fbBone.endLocation = endPos
        }
    }

    // ── 工具函数 ──

    private fun lerpRotation(from: Vec3, to: Vec3, alpha: Double): Vec3 {
        // Blending goes through quaternions and slerp, so the orientations are interpolated as
        // rotations rather than per Euler component. The result is read back in the same ZYX
        // convention.
        val fromQuat = Quaternionf().rotateZYX(
            from.z.toFloat(), from.y.toFloat(), from.x.toFloat()
        )
        val toQuat = Quaternionf().rotateZYX(
            to.z.toFloat(), to.y.toFloat(), to.x.toFloat()
        )

        val resultQuat = Quaternionf()
        fromQuat.slerp(toQuat, alpha.toFloat(), resultQuat)

        val euler = Vector3f()
        resultQuat.getEulerAnglesZYX(euler)
        return Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
    }

    /**
     * Returns null when the pose lacks the bone. With a model bone, the position is treated as an
     * offset from its pivot; for example, pivot (0, 24, 0) plus position (0, -2, 1) gives (0, 22,
     * 1). Without a model, the raw position is used.
     */
    private fun getAbsolutePosition(
        pose: PoseData,
        model: ModelOrigin?,
        boneName: String
    ): Vec3f? {
        val transform = pose.getBoneTransform(boneName) ?: return null
        val bone = model?.getBone(boneName)
        return if (bone != null) {
            Vec3f(
                (bone.pivot.x + transform.position.x).toFloat(),
                (bone.pivot.y + transform.position.y).toFloat(),
                (bone.pivot.z + transform.position.z).toFloat()
            )
        } else {
            Vec3f(
                transform.position.x.toFloat(),
                transform.position.y.toFloat(),
                transform.position.z.toFloat()
            )
        }
    }
}
