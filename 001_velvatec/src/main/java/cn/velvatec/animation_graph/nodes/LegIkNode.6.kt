package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.ik.solver.IkChainDefinition
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

open class LegIkNode : NodeInstance(), IkDebugSupport {
    private val logger = LoggerFactory.getLogger(LegIkNode::class.java)

    private var legSide: PredictIkLegSide = PredictIkLegSide.LEFT

    // 大腿轴方向（组件空间），用于角度限制计算
    private var thighAxisComponent: Vec3? = null

    private fun resolveFootBoneWorldPosition(
        context: GraphContext,
        pose: PoseData,
        definition: IkChainDefinition
    ): Vec3? {
        val model = context.modelController.model ?: return null
        val origin = model.origin ?: return null
        val footBone = definition.endEffectorBone ?: definition.bonePathNames.lastOrNull() ?: return null
        val transform = IkSpaceSolver.computeGlobalTransform(pose, footBone, origin, mutableMapOf()) ?: return null
        val footComponent = transform.pivotPosition ?: return null
        return visibleComponentToWorld(context, footComponent)
    }

    private fun anchorSolvedEndEffectorToForcedLock(
        context: GraphContext,
        pose: PoseData,
        definition: IkChainDefinition,
        targetWorld: Vec3
    ): PoseData {
        val model = context.modelController.model ?: return pose
        val origin = model.origin ?: return pose
        val footBone = definition.endEffectorBone ?: definition.bonePathNames.lastOrNull() ?: return pose
        val transform = IkSpaceSolver.computeGlobalTransform(pose, footBone, origin, mutableMapOf()) ?: return pose
        val footComponent = transform.pivotPosition ?: return pose
        val currentWorld = visibleComponentToWorld(context, footComponent)
        val deltaWorld = targetWorld.subtract(currentWorld)
        // A non-finite delta, from NaN or infinite transforms, would poison the root position. In
        // that case the pose is returned unchanged.
        if (!deltaWorld.x.isFinite() || !deltaWorld.y.isFinite() || !deltaWorld.z.isFinite()) return pose
        // A delta of 1e-6 or less, squared to 1e-12, counts as already anchored, so no copy of the
        // pose is made.
        if (deltaWorld.lengthSqr() <= 1e-12) return pose

        val rootBone = definition.bonePathNames.firstOrNull() ?: return pose
        val rootTransform = pose.getBoneTransform(rootBone) ?: return pose
        val currentWorldBeforePoseEdit = currentWorld
        // Adding the delta back to currentWorld just gives targetWorld. The delta is mapped back
        // into component space through visibleWorldToComponent so the root shift follows the
        // model's visible transform rather than raw world axes.
        val targetWorldBeforePoseEdit = currentWorldBeforePoseEdit.add(deltaWorld)
        val currentComponentBeforePoseEdit = footComponent
        val targetComponentAfterPoseEdit = visibleWorldToComponent(context, targetWorldBeforePoseEdit)
        val deltaComponent = targetComponentAfterPoseEdit.subtract(currentComponentBeforePoseEdit)

        // Only the first chain bone is moved, by the component-space delta. Every child bone,
        // including the foot, is therefore translated by the same amount, which lands the foot on
        // the lock target.
        val adjustedRoot = rootTransform.copy(
            position = rootTransform.position.add(deltaComponent)
        )
        val updatedTransforms = pose.boneTransforms.toMutableMap().apply {
            put(rootBone, adjustedRoot)
        }
        return pose.copy(boneTransforms = updatedTransforms)
    }

    private fun applyFootLockAngleLimit(
        lockedComponent: Vec3,
        angleLimitDeg: Float
    ): Vec3 {
        // 使用大腿轴的水平分量，对末端执行角度限制

        val thighAxis = thighAxisComponent ?: run {
            // fallback: 根据腿侧使用默认轴
            when (legSide) {
                // This axis is only used as a fallback while thighAxisComponent is null. Left legs
                // point toward -X and right legs toward +X.
                PredictIkLegSide.LEFT -> Vec3(-1.0, 0.0, 0.0)
                PredictIkLegSide.RIGHT -> Vec3(1.0, 0.0, 0.0)
            }
        }

        // 始终使用水平分量（去除y轴，xz平面）
        val thighAxisHorizontal = Vec3(thighAxis.x, 0.0, thighAxis.z)
        val thighAxisHorizontalLen = thighAxisHorizontal.length()
        // If the thigh axis is nearly vertical, it has no usable horizontal direction, so no limit
        // is applied.
        if (thighAxisHorizontalLen < 1e-6) return lockedComponent

        val normThighAxisH = Vec3(
            thighAxisHorizontal.x / thighAxisHorizontalLen,
            0.0,  // y归零，确保在水平面
            thighAxisHorizontal.z / thighAxisHorizontalLen
        )

        val lockedHorizontal = Vec3(lockedComponent.x, 0.0, lockedComponent.z)
        val lockedHorizontalLen = lockedHorizontal.length()
        if (lockedHorizontalLen < 1e-6) return lockedComponent  // 水平投影为零，不限制

        // The horizontal thigh axis is unit length, so atan2(cross, dot) gives the signed angle of
        // the locked position from that axis in the xz plane. The result lies in (-180°, 180°] and
        // does not depend on lockedHorizontal's length.
        val dot = normThighAxisH.x * lockedHorizontal.x + normThighAxisH.z * lockedHorizontal.z
        val cross = normThighAxisH.x * lockedHorizontal.z - normThighAxisH.z * lockedHorizontal.x
        val angleRad = atan2(cross, dot)
        val angleDeg = Math.toDegrees(angleRad)

        if (abs(angleDeg) > angleLimitDeg) {
            // This clamps only the direction. The original horizontal length and Y component are
            // restored below, so reach in the xz plane stays the same.
            val constrainedAngleDeg = angleDeg.coerceIn(-angleLimitDeg.toDouble(), angleLimitDeg.toDouble())
            if (shouldDebugTraceLog()) {
                logger.debug(
                    "LegIkNode '{}' 角度限制触发: angleDeg={}, constrained={}, legSide={}",
                    id,
                    angleDeg,
                    constrainedAngleDeg,
                    legSide
                )
            }
            val constrainedAngleRad = Math.toRadians(constrainedAngleDeg)
            val cosA = cos(constrainedAngleRad)
            val sinA = sin(constrainedAngleRad)
            // The unit axis is rotated in the xz plane by the clamped angle, using the same sign
            // convention as the cross product above. A result of +limit therefore rotates toward
            // the side the input came from.
            val constrainedH = Vec3(
                normThighAxisH.x * cosA - normThighAxisH.z * sinA,
                0.0,
                normThighAxisH.x * sinA + normThighAxisH.z * cosA
            )
            // 重建向量：使用约束后的方向 + 保持原始水平长度 + 保持原始Y
            val horizontalLen = lockedHorizontal.length()
            return Vec3(
                constrainedH.x * horizontalLen,
                lockedComponent.y,  // 保持原始Y分量
                constrainedH.z * horizontalLen
            )
        }

        return lockedComponent
    }

    private fun applyForcedFootLockReachGuard(
        context: GraphContext,
        localPose: PoseData,
        rootBoneName: String,
        reach: Double,
        requestedTarget: Vec3,
        model: cn.velvatec.model.origin.ModelOrigin,
        reachSlack: Float,
        clampEnabled: Boolean
    ): ForcedFootLockReachGuardResult {
        // A degenerate chain (reach below 1e-5) or a root bone that cannot be resolved leaves the
        // target untouched, with clamped = false.
        if (reach < 1e-5) {
            return ForcedFootLockReachGuardResult(
                targetComponent = requestedTarget,
                requestedTargetComponent = requestedTarget,
                requestedTargetWorld = null,
                requestedDistance = 0.0,
                maxDistance = 0.0,
                reachSlack = 0.0,
                clamped = false
            )
        }
        val root = IkSpaceSolver.computeGlobalTransform(localPose, rootBoneName, model, mutableMapOf())?.pivotPosition
            ?: return ForcedFootLockReachGuardResult(
                targetComponent = requestedTarget,
                requestedTargetComponent = requestedTarget,
                requestedTargetWorld = null,
                requestedDistance = 0.0,
                maxDistance = 0.0,
                reachSlack = 0.0,
                clamped = false
            )
        // The ratio is clamped to [0.5, 0.999]. This keeps the guard from ever demanding full
        // extension, and from shrinking reach below half.
        val ratio = getFloatParam(
            "forcedLockReachRatio",
            "forced_lock_reach_ratio",
            0.985f,
            context
        ).coerceIn(0.5f, 0.999f)
        return resolveForcedFootLockReachGuardTarget(
            root = root,
            requestedTarget = requestedTarget,
            reach = reach,
            ratio = ratio,
            reachSlack = reachSlack,
            clampEnabled = clampEnabled
        ).also { result ->
            if (!result.clamped) {
                // When clamping is disabled, an over-reach is only logged. The unchanged result is
                // returned.
                if (!clampEnabled && result.requestedDistance > result.maxDistance && shouldDebugTraceLog()) {
                    val requestedWorld = visibleComponentToWorld(context, requestedTarget)
                    logger.debug(
                        "LegIkNode '{}' forced lock reach guard bypassed: legSide={} requestedDist={} maxDist={} reachSlack={} root={} requestedTarget={} requestedWorld={}",
                        id,
                        legSide,
                        "%.4f".format(result.requestedDistance),
                        "%.4f".format(result.maxDistance),
                        "%.4f".format(result.reachSlack),
                        root,
                        requestedTarget,
                        requestedWorld
                    )
                }
                return result
            }
            if (shouldDebugTraceLog()) {
                val requestedWorld = visibleComponentToWorld(context, requestedTarget)
                val guardedWorld = visibleComponentToWorld(context, result.targetComponent)
                logger.debug(
                    "LegIkNode '{}' forced lock reach guard: legSide={} requestedDist={} maxDist={} reachSlack={} root={} requestedTarget={} guardedTarget={} requestedWorld={} guardedWorld={}",
                    id,
                    legSide,
                    "%.4f".format(result.requestedDistance),
                    "%.4f".format(result.maxDistance),
                    "%.4f".format(result.reachSlack),
                    root,
                    requestedTarget,
                    result.targetComponent,
                    requestedWorld,
                    guardedWorld
                )
            }
        }
    }

    private fun readGraphBoolean(raw: Any?): Boolean = when (raw) {
        is Boolean -> raw
        is Number -> raw.toDouble() > 0.5
        is String -> raw.trim().lowercase() in setOf("1", "true", "yes", "on")
        else -> false
    }

    private fun readGraphDouble(raw: Any?): Double? = when (raw) {
        is Number -> {
            val value = raw.toDouble()
            // NaN and infinite values are treated as absent rather than returned.
            if (value.isFinite()) value else null
        }
        is String -> raw.trim().toDoubleOrNull()?.takeIf { it.isFinite() }
        else -> null
    }

    /**
     * SoftIK：目标距离超过链长的 softIKRatio 后，平滑压缩到链长以内。
     */
    private fun applySoftIKWithSolver(
        localPose: PoseData,
        rootBoneName: String,
        reach: Double,
        targetPos: Vec3,
        softIKRatio: Float,
        model: cn.velvatec.model.origin.ModelOrigin
    ): Vec3 {
        if (reach < 1e-5) return targetPos
        val rootKnot = IkSpaceSolver.computeGlobalTransform(localPose, rootBoneName, model, mutableMapOf())?.pivotPosition ?: return targetPos
        val toTarget = targetPos.subtract(rootKnot)
        val targetLen = toTarget.length()
        if (targetLen < 1e-5) return targetPos

        val softStart = reach * softIKRatio  // 软衔接起点
        if (targetLen <= softStart) return targetPos  // 未超过软衔接起点，不介入

        // 超过软衔接起点：计算平滑减速后的新目标位置
        val overExtend = (targetLen - softStart) / (reach - softStart).coerceAtLeast(1e-5)
        // Soft-IK compression: overExtend rises from 0 just past softStart, and 1 - exp(-3x) eases
        // from 0 toward 1. With reach 1.0 and ratio 0.8, a target at 0.9 gives overExtend 0.5,
        // factor about 0.777, and adjustedLen about 0.8 + 0.2 * 0.777 * 0.95 ≈ 0.948.
        val compressedFactor = 1.0 - exp(-overExtend * 3.0)
        val adjustedLen = softStart + (reach - softStart) * compressedFactor * 0.95

        val direction = toTarget.normalize()
        // Because of the 0.95 factor and the reach - 0.01 cap, the result stays short of full
        // reach. A chain that never fully straightens avoids the solver's degenerate fully
        // extended case.
        return rootKnot.add(direction.scale(adjustedLen.coerceAtMost(reach - 0.01)))
    }

    /**
     * 拉伸控制：按链定义的拉伸参数限制目标距离。
     */
    private fun applyStretchingControlWithSolver(
        localPose: PoseData,
        rootBoneName: String,
        reach: Double,
        targetPos: Vec3,
        definition: IkChainDefinition,
        model: cn.velvatec.model.origin.ModelOrigin
    ): Vec3 {
        if (reach < 1e-5) return targetPos
        val rootKnot = IkSpaceSolver.computeGlobalTransform(localPose, rootBoneName, model, mutableMapOf())?.pivotPosition ?: return targetPos
        val toTarget = targetPos.subtract(rootKnot)
        val targetLen = toTarget.length()
        if (targetLen < 1e-5) return targetPos

        val allowStretching = definition.allowStretching
        val startStretchRatio = definition.startStretchRatio
        val maxStretchScale = definition.maxStretchScale

        // 处理拉伸控制
        val finalLen = if (allowStretching && startStretchRatio < 1.0 && maxStretchScale > 1.0) {
            // startStretchLen is floored at 1e-4 so that a zero or negative startStretchRatio
            // still leaves a positive threshold.
            val startStretchLen = (reach * startStretchRatio).coerceAtLeast(1e-4)
            val maxStretchedLen = reach * maxStretchScale

            // 不超过起始拉伸阈值时，仅限制不超过链长
            if (targetLen <= startStretchLen) {
                // Below the threshold, the target is kept just short of full reach, even when
                // stretching is allowed.
                targetLen.coerceAtMost(reach - 1e-4)
            } else {
                // 限制在 [起始拉伸长度, 最大拉伸长度]
                targetLen.coerceIn(startStretchLen, maxStretchedLen)
            }
        } else {
            // 不允许拉伸或拉伸参数无效时，仅限制不超过链长
            targetLen.coerceAtMost(reach - 1e-4)
        }

        // If the length changes by less than 1e-4, the original vector is returned so the target
        // does not drift from renormalization.
        if ((finalLen - targetLen).let { it * it } < 1e-8) return targetPos
        val direction = toTarget.normalize()
        return rootKnot.add(direction.scale(finalLen))
    }

    private fun applyStairRearRecoveryBendReachClamp(
        localPose: PoseData,
        rootBoneName: String,
        reach: Double,
        targetPos: Vec3,
        model: cn.velvatec.model.origin.ModelOrigin
    ): Vec3 {
        if (reach < 1e-5) return targetPos
        val rootKnot = IkSpaceSolver.computeGlobalTransform(localPose, rootBoneName, model, mutableMapOf())?.pivotPosition ?: return targetPos
        val toTarget = targetPos.subtract(rootKnot)
        val targetLen = toTarget.length()
        // A NaN or infinite distance would normalize into garbage, so in that case the target
        // passes through unchanged.
        if (!targetLen.isFinite() || targetLen < 1e-5) return targetPos

        // 固定收敛目标为“伸直的 9/10”。
        val stairRearRecoveryReachRatio = 0.9
        val bendClampLen = (reach * stairRearRecoveryReachRatio).coerceAtLeast(1e-4)
        // Targets already inside 0.9 of reach are left alone. Farther targets are pulled back
        // along the same direction to exactly 0.9 * reach.
        if (targetLen <= bendClampLen) return targetPos
        val direction = toTarget.normalize()
        return rootKnot.add(direction.scale(bendClampLen))
    }

}

private data class ForcedFootLockReachGuardResult(
    val targetComponent: Vec3,
    val requestedTargetComponent: Vec3,
    val requestedTargetWorld: Vec3?,
    val requestedDistance: Double,
    val maxDistance: Double,
    val reachSlack: Double,
    val clamped: Boolean
)
