package cn.velvatec.animation_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.velvatec.animation.ik.solver.IkChainDefinition
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import cn.velvatec.tools.util.math.SpaceConversion
import java.util.Locale
import kotlin.math.acos
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory

open class LegIkNode : NodeInstance(), IkDebugSupport {
    companion object {
        private val logger = LoggerFactory.getLogger(LegIkNode::class.java)
        private const val STAIR_REAR_RECOVERY_SOLVE_TRACE_EVERY_FRAMES = 5L

        private fun shouldDebugTraceLog(): Boolean {
            return TRACE_LOGGING_ENABLED && logger.isDebugEnabled
        }

        // 本帧显式要求跟踪时，或调试跟踪日志已开启时输出
        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean {
            return traceThisFrame || shouldDebugTraceLog()
        }
    }

    private var legSide: PredictIkLegSide = PredictIkLegSide.LEFT

    private var cachedPoleMarkerLocal: Vec3? = null

    private var cachedPoleMarkerBone: String? = null

    private var cachedPoleMarkerRefBone: String? = null

    private fun logStairRearRecoverySolveTraceIfNeeded(
        context: GraphContext,
        definition: IkChainDefinition,
        chain: FabrikChain3D,
        targetPos: Vec3,
        solveError: Float,
        solveMode: String
    ) {
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) return

        val recoveryTarget = parseVec3(context.getGraphParameter("spark.stair_path.rear_recovery_target")) ?: return
        val recoveryAlpha = readGraphDouble(context.getGraphParameter("spark.stair_path.rear_recovery_ik_alpha"))
            ?.toFloat()
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
            ?: 1.0f
        // An alpha at or near zero means recovery is not acting on this leg, so nothing is traced.
        if (recoveryAlpha <= 0.001f) return

        // The newer parameter name takes precedence over the rear_leg_ form; the comparison is
        // case-insensitive against the enum name.
        val recoverySide = ((context.getGraphParameter("spark.stair_path.rear_recovery_side") as? String)
            ?: (context.getGraphParameter("spark.stair_path.rear_leg_recovery_side") as? String))
            ?.trim()?.lowercase(Locale.ROOT)
        // A missing side parameter yields null, which never matches, so tracing is skipped.
        if (recoverySide != legSide.name.lowercase(Locale.ROOT)) return

        val frame = context.animController.ikSamplingDebugFrameIndex
        // Throttles the trace to one frame in five, based on the sampling debug frame index.
        if (frame % STAIR_REAR_RECOVERY_SOLVE_TRACE_EVERY_FRAMES != 0L) return
        // The knee angle needs a first bone and a separate last bone.
        if (chain.numBones < 2) return

        val root = chain.getBone(0).startLocation.toMinecraftVec3()
        val joint = chain.getBone(0).endLocation.toMinecraftVec3()
        val end = chain.getBone(chain.numBones - 1).endLocation.toMinecraftVec3()
        val rootToJoint = root.subtract(joint)
        val endToJoint = end.subtract(joint)
        // The angle is between the segments meeting at the first bone's end; a straight leg gives
        // 180°, so bendDeg is 0. Degenerate segments give NaN instead of dividing by zero.
        val kneeAngleDeg = if (rootToJoint.length() > 1.0e-6 && endToJoint.length() > 1.0e-6) {
            val dot = rootToJoint.x * endToJoint.x +
                rootToJoint.y * endToJoint.y +
                rootToJoint.z * endToJoint.z
            val denom = rootToJoint.length() * endToJoint.length()
            // Clamping guards acos against rounding just outside [-1, 1].
            Math.toDegrees(acos((dot / denom).coerceIn(-1.0, 1.0)))
        } else {
            Double.NaN
        }
        val chainReach = root.distanceTo(end)
        val maxReach = chain.chainLength.toDouble()
        // Example: a root-to-end distance of 1.5 with a chain length of 2.0 gives a reachRatio of
        // 0.75; values near 1 mean the leg is almost fully stretched.
        val reachRatio = if (maxReach > 1.0e-6) chainReach / maxReach else Double.NaN
        val targetReachRatio = if (maxReach > 1.0e-6) root.distanceTo(targetPos) / maxReach else Double.NaN

        logger.info(
            "[StairRearRecoverySolveTrace] node={} leg={} tick={} frame={} side={} mode={} targetWorld={} targetComponent={} root={} joint={} end={} recoveryAlpha={} kneeAngleDeg={} bendDeg={} reachRatio={} targetReachRatio={} solveError={} chainLength={} bones={}",
            id,
            legSide,
            resolveCurrentGameTick(context) ?: Long.MIN_VALUE,
            frame,
            recoverySide,
            solveMode,
            recoveryTarget,
            targetPos,
            root,
            joint,
            end,
            String.format("%.4f", recoveryAlpha),
            String.format("%.2f", kneeAngleDeg),
            String.format("%.2f", 180.0 - kneeAngleDeg),
            String.format("%.4f", reachRatio),
            String.format("%.4f", targetReachRatio),
            String.format("%.4f", solveError),
            String.format("%.4f", maxReach),
            definition.bonePathNames
        )
    }

    /**
     * 将 Caliko3D 输出的 Vec3f 转换为 Minecraft Vec3。
     */
    private fun Vec3f.toMinecraftVec3(): Vec3 {
        return Vec3(x.toDouble(), y.toDouble(), z.toDouble())
    }

    /** Sync persistent Caliko bones to the current frame's ordered pivot path. */
    private fun syncCalikoChainFromPivots(chain: FabrikChain3D, pivots: List<Vec3>) {
        // At least one segment is needed to place any bone; otherwise the chain is left as it was.
        if (pivots.size < 2 || chain.numBones == 0) return

        val root = pivots.first()
        // The base is set before the bones so the fixed base matches the first pivot.
        chain.baseLocation = Vec3f(root.x.toFloat(), root.y.toFloat(), root.z.toFloat())

        // Extra bones beyond the pivot path keep their previous locations; with fewer bones than
        // segments, trailing pivots are ignored.
        val boneCount = chain.numBones.coerceAtMost(pivots.size - 1)
        for (i in 0 until boneCount) {
            val start = pivots[i]
            val end = pivots[i + 1]
            chain.getBone(i).apply {
                startLocation = Vec3f(start.x.toFloat(), start.y.toFloat(), start.z.toFloat())
                endLocation = Vec3f(end.x.toFloat(), end.y.toFloat(), end.z.toFloat())
            }
        }
    }

    /** Apply solve tuning that should be reflected by the debug gizmo. */
    private fun configureCalikoChain(chain: FabrikChain3D, definition: IkChainDefinition) {
        chain.maxIterationAttempts = definition.maxIterationAttempts

        val chainLen = chain.chainLength
        // Example: a chain length of 2.0 gives 0.02; a length of 0.005 gives 0.00005, raised to
        // the 0.0001 floor.
        val dynamicThreshold = if (chainLen > 1.0e-5f) {
            (chainLen * 0.01f).coerceAtLeast(0.0001f)  // 链长的 1%，最小 0.0001
        } else {
            0.0001f
        }
        // 取 definition 中配置的阈值和动态计算值中的较小值（更严格的收敛条件）
        chain.solveDistanceThreshold = minOf(definition.solveDistanceThreshold, dynamicThreshold)

        // 固定根节点（base 锁定）
        chain.setFixedBaseMode(true)
    }

    /**
     * 根据 jointTarget 计算极向量（Pole Target）在组件空间（Component Space）中的位置。
     */
    private fun resolvePoleTargetComponent(
        context: GraphContext,
        definition: IkChainDefinition,
        inputPose: PoseData,
        poleTargetParam: Vec3?,   // 原始 poleTarget 参数（可能为零向量 = 未设置）
        jointTargetSpace: SpaceConversion.IkVectorSpace,
        poleAngleDegParam: Float?, // poleVectorAngleDeg
        jointTargetReferenceBone: String?
    ): Vec3f? {
        val modelInstance = context.modelController.model
        val model = modelInstance?.origin
        // Resolve reference space bone at priority order: joint_target.reference_bone param -> poleTargetBone config -> None
        // 解析参考空间骨骼优先级：joint_target.reference_bone参数->pole_target_bone配置 -> 无
        val referenceBone = jointTargetReferenceBone ?: definition.poleTargetBone
        // Whether pole target follows leg bone transform
        // 膝盖目标是否跟随腿部骨骼变换
        val usePoleTargetFollowChain = getBoolParam("poleTargetFollowChain", "pole_target_follow_chain", false, context)
        // 1. How to determine the base position of the pole target?
        // 1. 如何确定膝盖目标(pole target)的基础位置？
        val boneFollowForPoleTarget = definition.bonePathNames.firstOrNull()
        val explicitUseExplicitTarget = getBoolParam("useExplicitTarget", "use_explicit_target", false, context)
        // Graph parameter, whether to use explicit pole target even if it is zero vector.
        // 图参数，即使它是零向量，是否使用显式 pole target
        // By default (false), a zero vector will be ignored.
        // 默认（false）时，零向量将被忽略
        val useExplicitPoleTarget = getBoolParam("useExplicitPoleTarget", "use_explicit_pole_target", explicitUseExplicitTarget, context)

        val poleTargetParamPos: Vec3f? = poleTargetParam?.takeIf { p ->
            val isZero = p.lengthSqr() < 1.0e-10
            if (isZero && !useExplicitPoleTarget) {
                if (shouldDebugTraceLog()) {
                    logger.debug("LegIkNode '{}' resolvePoleTargetComponent: explicit poleTarget ignored (zero & useExplicitPoleTarget=false)", id)
                }
                false
            } else true
        }?.let { explicitPoleTarget ->
            val pos = SpaceConversion.positionToComponentSpace(
                explicitPoleTarget, jointTargetSpace,
                context.animatable, inputPose, model, referenceBone
            )
            Vec3f(pos.x.toFloat(), pos.y.toFloat(), pos.z.toFloat())
        }

        val poleTargetFollowPos: Vec3f? = if (
            poleTargetParamPos == null &&
            usePoleTargetFollowChain &&
            referenceBone != null &&
            boneFollowForPoleTarget != null &&
            model != null
        ) {
            // The marker is looked up with referenceBone as the marker bone and the chain's first
            // bone as the reference, so it is expressed local to the first chain bone and then
            // carried back out through that bone's current transform.
            ensurePoleMarkerLocalInBone(referenceBone, boneFollowForPoleTarget, model)?.let { localMarker ->
                val hasAncestorInPose = inputPose.space == GraphPoseSpace.COMPONENT ||
                    hasCompleteParentChainInPose(inputPose, model, boneFollowForPoleTarget)

                // 输入姿态可用时直接转换骨骼空间 marker，否则退回模型当前姿态
                val pos = if (hasAncestorInPose) {
                    SpaceConversion.positionToComponentSpace(
                        localMarker,
                        SpaceConversion.IkVectorSpace.BONE,
                        context.animatable,
                        inputPose,
                        model,
                        boneFollowForPoleTarget
                    )
                } else {
                    // Reached only when model is non-null, which implies modelInstance is
                    // non-null.
                    boneSpaceToComponentUsingModelPose(localMarker, modelInstance!!, boneFollowForPoleTarget)
                }
                Vec3f(pos.x.toFloat(), pos.y.toFloat(), pos.z.toFloat())
            }
        } else {
            null
        }

        // 按优先级：显式 poleTarget > follow-chain marker > 参考骨骼 pivot
        val poleTargetPos = poleTargetParamPos ?: poleTargetFollowPos ?: run {
            if (referenceBone != null && model != null) {
                val targetBone = model.getBone(referenceBone)
                val targetPose = inputPose.getBoneTransform(referenceBone)

                // Bone-space conversion needs every ancestor in a local-space pose; a
                // component-space pose already holds absolute transforms, so the check is skipped.
                val canUsePoseTransform = targetBone != null && targetPose != null && (
                    inputPose.space == GraphPoseSpace.COMPONENT ||
                    hasCompleteParentChainInPose(inputPose, model, referenceBone)
                )

                if (canUsePoseTransform) {
                    // 将骨骼定义空间下的中心点（ZERO）转换到组件原点空间
                    val pos = SpaceConversion.positionToComponentSpace(
                        Vec3.ZERO, SpaceConversion.IkVectorSpace.BONE,
                        context.animatable, inputPose, model, referenceBone
                    )
                    Vec3f(pos.x.toFloat(), pos.y.toFloat(), pos.z.toFloat())
                } else {
                    // 缺少父链时，退化使用模型当前姿态
                    if (shouldDebugTraceLog() && targetPose != null) {
                        logger.debug("LegIkNode '{}' resolvePoleTargetComponent: bone '{}' missing parent chain in pose, fallback to model pose", id, referenceBone)
                    }
                    // This branch only runs with model non-null, and model comes from
                    // modelInstance, so the non-null assertion holds.
                    val bonePose = modelInstance!!.pose.bonePoses[referenceBone]
                    if (bonePose != null) {
                        val p = bonePose.getSpaceBonePivot()
                        Vec3f(p.x, p.y, p.z)
                    } else {
                        model.getBone(referenceBone)?.let {
                            Vec3f(it.pivot.x.toFloat(), it.pivot.y.toFloat(), it.pivot.z.toFloat())
                        }
                    }
                }
            } else {
                null
            }
        }

        // 只有极角而没有极向目标位置时不返回目标
        if (poleTargetPos == null && poleAngleDegParam != null) {
            return null
        }

        return poleTargetPos
    }

    private fun ensurePoleMarkerLocalInBone(
        markerBone: String,
        referenceBone: String,
        model: ModelOrigin
    ): Vec3? {
        val cached = cachedPoleMarkerLocal
        // The cache is keyed on both bone names; a change of either recomputes the marker, and a
        // failed lookup leaves the previous cache untouched.
        if (cached != null && cachedPoleMarkerBone == markerBone && cachedPoleMarkerRefBone == referenceBone) {
            return cached
        }

        if (model.getBone(markerBone) == null || model.getBone(referenceBone) == null) {
            return null
        }

        // The marker offset is measured in the T-pose so it stays fixed across frames; the live
        // pose only moves it through the chain bone's transform.
        val tPose = PoseData.tPose(model)
        val markerComponent = SpaceConversion.positionToComponentSpace(
            Vec3.ZERO,
            SpaceConversion.IkVectorSpace.BONE,
            null,
            tPose,
            model,
            markerBone
        )
        val local = SpaceConversion.componentToBoneSpace(markerComponent, referenceBone, tPose, model)
        cachedPoleMarkerLocal = local
        cachedPoleMarkerBone = markerBone
        cachedPoleMarkerRefBone = referenceBone

        if (shouldDebugTraceLog()) {
            logger.debug(
                "LegIkNode '{}' pole marker cached: markerBone={}, refBone={}, local={}",
                id,
                markerBone,
                referenceBone,
                local
            )
        }

        return local
    }

}
