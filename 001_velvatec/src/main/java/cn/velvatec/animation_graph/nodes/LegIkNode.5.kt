package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.ik.solver.IkChainDefinition
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.abs
import kotlin.math.sqrt

open class LegIkNode : NodeInstance(), IkDebugSupport {

    private var legSide: PredictIkLegSide = PredictIkLegSide.LEFT

    private fun anchorStairRearStraightBypassChain(
        context: GraphContext,
        localPose: PoseData,
        definition: IkChainDefinition,
        forcedLockWorldTarget: Vec3?,
        model: ModelOrigin,
        expectedPostTiltPitchOffsetDeg: Double
    ): PoseData {
        val target = forcedLockWorldTarget ?: return localPose
        if (!target.x.isFinite() || !target.y.isFinite() || !target.z.isFinite()) return localPose

        val boneNames = definition.bonePathNames
        if (boneNames.size < 2) return localPose

        val targetInComponentRaw = visibleWorldToComponent(context, target)
        if (
            !targetInComponentRaw.x.isFinite() ||
            !targetInComponentRaw.y.isFinite() ||
            !targetInComponentRaw.z.isFinite()
        ) {
            return localPose
        }

        // The chain is measured on a pose that already carries the expected post-tilt, so the aim
        // is computed against the pose the graph will actually show.
        val anchoredPose = previewStairRearGraphPostTilt(
            localPose = localPose,
            definition = definition,
            postTiltPitchOffsetDeg = expectedPostTiltPitchOffsetDeg
        )

        val (chainAfter, _) = IkSpaceSolver.computeChainGlobalTransforms(
            pose = anchoredPose,
            boneNames = boneNames,
            model = model
        )
        // Any unresolved bone leaves the chain pivots incomplete, so the untouched pose is
        // returned rather than a partial solve.
        if (chainAfter.any { it == null }) return localPose

        val pivotsAfter = chainAfter.map { it!!.pivotPosition }
        val rootPivot = pivotsAfter.first()
        val rootToTarget = targetInComponentRaw.subtract(rootPivot)
        val rootToTargetDistance = rootToTarget.length()
        // A target on top of the root pivot gives no usable direction, so the pose is left as it
        // was.
        if (!rootToTargetDistance.isFinite() || rootToTargetDistance <= 1.0e-6) return localPose

        val finalPivot = pivotsAfter.last()
        // Returns unchanged when the chain end already sits on the target, within 1e-5 distance.
        val distanceToClamp = finalPivot.subtract(targetInComponentRaw).lengthSqr()
        if (distanceToClamp <= 1.0e-10) return localPose

        // Use the end pivot to compute the rotation direction.
        val legEndPivot = pivotsAfter.last()
        val rootRestLocationWithoutEquip = rootPivot
        val legRestVectorWithoutEquip = legEndPivot.subtract(rootRestLocationWithoutEquip)

        val rootBoneName = boneNames.first()
        val rootBone = model.getBone(rootBoneName) ?: return localPose
        val currentRootLocalBeforePatch =
            anchoredPose.getBoneTransform(rootBoneName) ?: AnimationPlaybackKeyData()
        val originalRootWorld = IkSpaceSolver.computeGlobalTransform(
            pose = anchoredPose,
            boneName = rootBoneName,
            model = model,
            LinkedHashMap()
        )?.worldMatrix ?: return localPose
        // A root with no parent is solved against the identity matrix, treating component space as
        // its parent space.
        val rootParentWorld = rootBone.parentName
            ?.let { parentBone ->
                IkSpaceSolver.computeGlobalTransform(
                    pose = anchoredPose,
                    boneName = parentBone,
                    model = model,
                    LinkedHashMap()
                )?.worldMatrix
            }
            ?: Matrix4f()
        val rootOnlyTargetWorldMatrix = buildStairRearRootOnlyTargetMatrix(
            targetPivotPos = rootRestLocationWithoutEquip,
            currentEndDirection = legRestVectorWithoutEquip,
            targetDirection = rootToTarget,
            originalWorld = originalRootWorld,
            bone = rootBone,
            outwardAxisSign = resolveStairRearOutwardAxisSign(definition, model)
        )
        val rootOnlySolved = IkSpaceSolver.solveLocalTransform(
            parentWorldMatrix = rootParentWorld,
            targetWorldMatrix = rootOnlyTargetWorldMatrix,
            bone = rootBone
        )
        // Rejects non-finite rotations or positions farther than 100 units, which come from a
        // degenerate parent matrix.
        if (!isSafeSolvedLocalTransform(rootOnlySolved)) return localPose

        val patchedBoneTransforms = localPose.boneTransforms.toMutableMap()
        // Only the rotation is taken from the solve; the root keeps its pre-patch local position
        // so the hip does not slide toward the target.
        val patchedRootLocal = rootOnlySolved.copy(position = currentRootLocalBeforePatch.position)
        
        // A non-finite pitch offset is treated as zero so the later subtraction matches the
        // preview, which does the same.
        val safeExpectedPitchDeg = if (expectedPostTiltPitchOffsetDeg.isFinite()) {
             expectedPostTiltPitchOffsetDeg
         } else {
             0.0
         }
         val expectedPostTiltPitchRad = Math.toRadians(safeExpectedPitchDeg)

        // The pre-tilt applied by previewStairRearGraphPostTilt is subtracted again here, so a
        // later graph post-tilt of the same angle brings the root back to the solved aim; for 10
        // degrees about 0.1745 rad comes off the x rotation.
        val finalizedRootLocal = if (abs(expectedPostTiltPitchRad) > 1.0e-7) {
            val rot = patchedRootLocal.rotation
            patchedRootLocal.copy(rotation = rot.add(-expectedPostTiltPitchRad, 0.0, 0.0))
        } else {
            patchedRootLocal
        }
        
        patchedBoneTransforms[rootBoneName] = finalizedRootLocal
        return localPose.copy(boneTransforms = patchedBoneTransforms)
    }

    private fun buildStairRearRootOnlyTargetMatrix(
        targetPivotPos: Vec3,
        currentEndDirection: Vec3,
        targetDirection: Vec3,
        originalWorld: Matrix4f,
        bone: ModelOriginBone,
        outwardAxisSign: Float
    ): Matrix4f {
        val currentDirection = currentEndDirection.normalize()
        // Vec3.normalize returns a zero vector for near-zero input, so a zero result here means
        // the direction was degenerate and only a position target can be built.
        val targetDirectionNorm = targetDirection.normalize()
        if (currentDirection.lengthSqr() <= 1.0e-12 || targetDirectionNorm.lengthSqr() <= 1.0e-12) {
            return IkSpaceSolver.buildTargetMatrixFromPosition(
                targetPivotPos = targetPivotPos,
                originalWorld = originalWorld,
                bone = bone
            )
        }

        val previousDir = toVector3f(targetDirectionNorm)
        val currentDir = toVector3f(currentDirection)
        // Rechecked after the narrowing to float, since a direction valid in double can still
        // collapse to zero in float.
        if (previousDir.lengthSquared() <= 1.0e-12f || currentDir.lengthSquared() <= 1.0e-12f) {
            return IkSpaceSolver.buildTargetMatrixFromPosition(
                targetPivotPos = targetPivotPos,
                originalWorld = originalWorld,
                bone = bone
            )
        }
        previousDir.normalize()
        currentDir.normalize()

        val originalRotation = Quaternionf()
        originalWorld.getNormalizedRotation(originalRotation)

        // Swing the current end direction onto the target direction, then twist around
        // the target axis so the outward axis stays aligned.
        val rotation = Quaternionf()
            .rotationTo(currentDir, previousDir)
            .apply { mul(originalRotation, this) } // result = swing * R0
        val base = buildStairRearTargetMatrixFromRotation(
            targetPivotPos = targetPivotPos,
            rotation = rotation,
            bone = bone
        )

        val outwardLocal = Vector3f(outwardAxisSign, 0.0f, 0.0f)
        val currentOutward = Vector3f(outwardLocal)
            .also { rotation.transform(it) }

        val previousAxis = Vector3f(previousDir)
        val currentProjected = projectOntoPlane(currentOutward, previousAxis) ?: return base
        // Falls back to local +Z when the outward axis is parallel to the target direction, and
        // gives up on the twist (keeping the swing-only matrix) if that projection also collapses.
        val twistTarget = projectOntoPlane(outwardLocal, previousAxis)
            ?: projectOntoPlane(Vector3f(0.0f, 0.0f, 1.0f), previousAxis)
            ?: return base

        val twistDelta = Quaternionf().rotationTo(currentProjected, twistTarget)
        // Quaternion order matters: twist is applied after swing, giving twist * swing * R0;
        // reversing the multiply twists about the unrotated axis instead.
        val twistedRotation = Quaternionf(twistDelta)
            .mul(rotation) // result = twist * swing * R0
        return buildStairRearTargetMatrixFromRotation(
            targetPivotPos = targetPivotPos,
            rotation = twistedRotation,
            bone = bone
        )
    }

    private fun buildStairRearTargetMatrixFromRotation(
        targetPivotPos: Vec3,
        rotation: Quaternionf,
        bone: ModelOriginBone
    ): Matrix4f {
        val translate = toVector3f(targetPivotPos)
        val rotatedPivot = toVector3f(bone.pivot)
        rotation.transform(rotatedPivot)
        // Translation is chosen so that the bone pivot, after rotation, lands exactly on
        // targetPivotPos: T = target - R * pivot.
        val translation = translate.sub(rotatedPivot)
        return Matrix4f()
            .translate(translation)
            .rotate(rotation)
    }

    private fun resolveStairRearOutwardAxisSign(
        definition: IkChainDefinition,
        model: ModelOrigin
    ): Float {
        // The sign of the root pivot's x decides which side is outward; leg side is only the
        // fallback when the pivot is missing, non-finite or within 1e-6 of the center.
        val rootPivotX = definition.rootBone
            ?.let { model.getBone(it)?.pivot?.x }
            ?.takeIf { it.isFinite() && abs(it) > 1.0e-6 }
        if (rootPivotX != null) {
            return if (rootPivotX >= 0.0) 1.0f else -1.0f
        }
        return if (legSide == PredictIkLegSide.LEFT) 1.0f else -1.0f
    }

    private fun projectOntoPlane(vector: Vector3f, normal: Vector3f): Vector3f? {
        if (normal.lengthSquared() <= 1.0e-12f) return null
        val n = Vector3f(normal).normalize()
        val projected = Vector3f(vector)
        projected.sub(Vector3f(n).mul(projected.dot(n)))
        // Vectors almost parallel to the normal have no stable in-plane direction; null lets
        // callers choose a fallback.
        if (projected.lengthSquared() <= 1.0e-10f) return null
        return projected.normalize()
    }

    private fun toVector3f(value: Vec3): Vector3f {
        return Vector3f(value.x.toFloat(), value.y.toFloat(), value.z.toFloat())
    }

    private fun resolveChainBoneWorldPositions(
        context: GraphContext,
        pose: PoseData,
        definition: IkChainDefinition
    ): List<Vec3>? {
        val model = context.modelController.model ?: return null
        val origin = model.origin ?: return null
        val (chainTransforms, _) = IkSpaceSolver.computeChainGlobalTransforms(
            pose = pose,
            boneNames = definition.bonePathNames,
            model = origin
        )
        // Null when any chain bone has no global transform, so callers never get a list shorter
        // than the chain.
        if (chainTransforms.any { it == null }) return null
        return chainTransforms.map { transform ->
            visibleComponentToWorld(context, transform!!.pivotPosition)
        }
    }

    /**
     * Perpendicular distance is |offset x line| / |line|. Returns NaN for a missing or zero-length
     * line or an empty point list.
     */
    private fun maxDistanceFromLine(points: List<Vec3>, lineStart: Vec3?, lineEnd: Vec3?): Double {
        val start = lineStart ?: return Double.NaN
        val end = lineEnd ?: return Double.NaN
        val lineX = end.x - start.x
        val lineY = end.y - start.y
        val lineZ = end.z - start.z
        val lineLength = sqrt(lineX * lineX + lineY * lineY + lineZ * lineZ)
        if (!lineLength.isFinite() || lineLength <= 1.0e-9) return Double.NaN

        val maxDistance = points.maxOfOrNull { point ->
            val offsetX = point.x - start.x
            val offsetY = point.y - start.y
            val offsetZ = point.z - start.z
            val crossX = offsetY * lineZ - offsetZ * lineY
            val crossY = offsetZ * lineX - offsetX * lineZ
            val crossZ = offsetX * lineY - offsetY * lineX
            sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ) / lineLength
        }
        return maxDistance ?: Double.NaN
    }

    private fun isSafeSolvedLocalTransform(transform: AnimationPlaybackKeyData): Boolean {
        val p = transform.position
        val r = transform.rotation
        if (!p.x.isFinite() || !p.y.isFinite() || !p.z.isFinite()) return false
        if (!r.x.isFinite() || !r.y.isFinite() || !r.z.isFinite()) return false
        if (p.length() > 100.0) return false
        return true
    }

    private fun previewStairRearGraphPostTilt(
        localPose: PoseData,
        definition: IkChainDefinition,
        postTiltPitchOffsetDeg: Double
    ): PoseData {
        val rootBoneName = definition.rootBone ?: return localPose
        val safePitchDeg = if (postTiltPitchOffsetDeg.isFinite()) postTiltPitchOffsetDeg else 0.0
        // Offsets under 1e-7 degrees are skipped, so no copy of the pose is made.
        if (abs(safePitchDeg) <= 1.0e-7) return localPose

        val currentRoot = localPose.getBoneTransform(rootBoneName) ?: return localPose
        val tiltedRotation = currentRoot.rotation.add(Math.toRadians(safePitchDeg), 0.0, 0.0)
        // Returns the same pose instance when the add has no effect on the rotation.
        if (tiltedRotation == currentRoot.rotation) return localPose

        val patchedBoneTransforms = localPose.boneTransforms.toMutableMap()
        patchedBoneTransforms[rootBoneName] = currentRoot.copy(rotation = tiltedRotation)
        return localPose.copy(boneTransforms = patchedBoneTransforms)
    }
}
