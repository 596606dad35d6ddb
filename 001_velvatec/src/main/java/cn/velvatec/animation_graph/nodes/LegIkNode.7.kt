package cn.velvatec.animation_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.velvatec.animation.ik.apply.IkPoleTargetApplier
import cn.velvatec.animation.ik.solver.IkCcdSolver
import cn.velvatec.animation.ik.solver.IkChainDefinition
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.model.ModelInstance
import cn.velvatec.tools.util.math.SpaceConversion
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory

/**
 * 腿部IK节点
 */
open class LegIkNode : NodeInstance(), IkDebugSupport {

    companion object {
        private val logger = LoggerFactory.getLogger(LegIkNode::class.java)
        private fun shouldDebugTraceLog(): Boolean = TRACE_LOGGING_ENABLED && logger.isDebugEnabled
        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean = traceThisFrame || shouldDebugTraceLog()
    }

    private var lastSolveError: Float = 0f
    private var lastSolveMode: String = "FABRIK"
    private var lastSolveUseTwoBone: Boolean = false
    private var lastChainNumBones: Int = 0

    /**
     * 先将腿部朝向目标，再按所选求解器（双骨解析 / CCDIK / FABRIK）求解并应用极向目标
     */
    private fun evaluateWithFabrikUsingSolver(
        context: GraphContext,
        localPose: PoseData,
        chain: FabrikChain3D,
        definition: IkChainDefinition,
        targetPos: Vec3,
        model: ModelInstance,
        inputRootMotion: RootMotionData,
        inputSource: NodeOutput,
        influence: Float,
        forceFootLock: Boolean
    ): NodeOutput {
        val oModel = model.origin
        val bonePathNames = definition.bonePathNames
        val chainTransforms = IkSpaceSolver.computeChainGlobalTransforms(localPose, bonePathNames, oModel).first

        // A missing bone in the chain makes every later pivot lookup invalid, so the input pose
        // passes through unchanged with its root motion and source.
        if (chainTransforms.any { it == null }) {
            logger.warn("LegIkNode '{}' 链上有骨骼缺失，直接透传", id)
            return NodeOutput.fromPoseWithRootMotionSource(localPose, inputRootMotion, inputSource)
        }

        // The nulls were ruled out above, so the non-null assertions cannot fail here.
        val pivotPositions = chainTransforms.map { it!!.pivotPosition }
        val rootPivot = pivotPositions[0]
        val endPivot = pivotPositions.last()

        if (shouldDebugTraceLog()) {
            val targetDist = targetPos.subtract(rootPivot).length()
            val chainLen = chain.chainLength.toDouble()
            val ratio = if (chainLen > 1e-6) targetDist / chainLen else 0.0
            logger.debug("LegIkNode '{}' targetDist={}, chainLen={}, ratio={}", id, "%.4f".format(targetDist), "%.4f".format(chainLen), "%.3f".format(ratio))
            if (targetDist >= chainLen - 1e-4) {
                logger.debug("LegIkNode '{}' targetDist>=chainLen -> chain may be fully stretched", id)
            }
        }

        // The leg is turned toward the target before solving, so the solver starts from a pose
        // already aimed at the target.
        val orientedPose = orientLegTowardsIKUsingSolver(
            localPose = localPose,
            definition = definition,
            targetPos = targetPos,
            rootPivot = rootPivot,
            endPivot = endPivot,
            model = oModel
        )

        // Transforms are recomputed from the oriented pose, and its matrix cache is kept for
        // applying the result, so the solved chain and the written pose share one starting frame.
        val (orientedTransforms, orientedCache) = IkSpaceSolver.computeChainGlobalTransforms(orientedPose, bonePathNames, oModel)
        val orientedPivots = orientedTransforms.map { it!!.pivotPosition }

        // The solver chain must match the oriented pivots before solving, or it would start from a
        // stale state.
        syncCalikoChainFromPivots(chain, orientedPivots)

        val targetVec3f = Vec3f(targetPos.x.toFloat(), targetPos.y.toFloat(), targetPos.z.toFloat())
        // The pole target falls back to the jointTarget names when neither poleTarget name is
        // given.
        val poleTargetParam = getOptionalVec3Param("poleTarget", "pole_target", context)
            ?: getOptionalVec3Param("jointTarget", "joint_target", context)
        val jointTargetSpaceStr = getStringParam("jointTargetSpace", "joint_target_space", "component", context)
        val jointTargetSpace = SpaceConversion.IkVectorSpace.fromString(jointTargetSpaceStr)
        val poleAngleDegParam = getOptionalFloatParam("poleAngleDeg", "pole_angle_deg", context)
        val poleTargetBoneParam = getOptionalStringParam("poleTargetBone", "pole_target_bone", context)
        val jointTargetReferenceBone = getOptionalStringParam("jointTargetReferenceBone", "joint_target_reference_bone", context)
        // An explicit parameter wins over the chain definition, and 0 degrees is the last default.
        val poleAngleDeg = poleAngleDegParam ?: definition.poleAngleDeg ?: 0f

        val preferTwoBone = getBoolParam("preferTwoBone", "prefer_two_bone", true, context)
        val allowTwoBoneWithConstraints = getBoolParam("allowTwoBoneWithConstraints", "allow_two_bone_with_constraints", false, context)
        // The analytic solve handles exactly two bones, and joint constraints block it unless they
        // are explicitly allowed.
        val canUseTwoBone = chain.numBones == 2 && (definition.jointConstraints.isEmpty() || allowTwoBoneWithConstraints)
        val solverStr = getStringParam("ikSolver", "ik_solver", "ccdik", context)
        val solverMode = IkSolveMode.fromString(solverStr)

        // Only TWO_BONE and AUTO can choose the analytic path; any other mode never does, even on
        // a two-bone chain.
        val useTwoBone = when (solverMode) {
            IkSolveMode.TWO_BONE -> canUseTwoBone
            IkSolveMode.AUTO -> preferTwoBone && canUseTwoBone
            else -> false
        }
        val useCcdIk = solverMode == IkSolveMode.CCDIK
        lastChainNumBones = chain.numBones
        lastSolveUseTwoBone = useTwoBone

        if (shouldDebugTraceLog()) {
            logger.debug("LegIkNode '{}' solver config: chainId={}, bones={}, numBones={}, constraints={}, solver={}, preferTwoBone={}, allowTwoBoneWithConstraints={}, useTwoBone={}, useCcdIk={}",
                id,
                definition.chainId,
                bonePathNames,
                chain.numBones,
                definition.jointConstraints.size,
                solverStr,
                preferTwoBone,
                allowTwoBoneWithConstraints,
                useTwoBone,
                useCcdIk
            )
        }

        val poleTargetComponent = resolvePoleTargetComponent(
            context = context,
            definition = definition,
            localPose = orientedPose,
            poleTargetParam = poleTargetParam,
            jointTargetSpace = jointTargetSpace,
            poleAngleDegParam = poleAngleDegParam,
            jointTargetReferenceBoneParam = poleTargetBoneParam ?: jointTargetReferenceBone
        )
        // The pole reference bone follows the same parameter precedence as the pole target lookup,
        // then falls back to the definition's bone.
        val poleReferenceBone = poleTargetBoneParam ?: jointTargetReferenceBone ?: definition.poleTargetBone
        val poleFollowChain = getBoolParam("poleTargetFollowChain", "pole_target_follow_chain", false, context)
        val poleOverrideReferenceBone = if (poleFollowChain) {
            // With follow-chain on, the chain's first bone is the reference; an empty bone list
            // falls back to the configured bone.
            bonePathNames.firstOrNull() ?: poleReferenceBone
        } else {
            poleReferenceBone
        }
        val finalPoleTargetComponent = applyPoleDebugOverrideIfNeeded(
            resolvedPoleTarget = poleTargetComponent,
            context = context,
            poseForSpace = orientedPose,
            referenceBone = poleOverrideReferenceBone
        )

        var usedSolveMode = if (useTwoBone) IkSolveMode.TWO_BONE else if (useCcdIk) IkSolveMode.CCDIK else IkSolveMode.FABRIK
        if (useTwoBone) {
            // With no pole target, the knee (second pivot) or the root is used as the pole, so the
            // analytic solve always has a bend plane.
            val fallbackPole = finalPoleTargetComponent ?: run {
                val knee = orientedPivots.getOrNull(1) ?: rootPivot
                Vec3f(knee.x.toFloat(), knee.y.toFloat(), knee.z.toFloat())
            }
            applyTwoBoneAnalyticSolve(
                chain = chain,
                target = targetVec3f,
                poleTarget = fallbackPole,
                poleAngleDeg = poleAngleDeg
            )
        } else if (useCcdIk) {
            // At least one iteration always runs, even when the parameter is 0 or negative.
            val maxIterations = getIntParam("ccdikMaxIterations", "ccdik_max_iterations", 32, context).coerceAtLeast(1)
            val rawThreshold = getFloatParam("ccdikSolveDistanceThreshold", "ccdik_solve_distance_threshold", 0f, context)
            // A non-positive threshold means automatic: 0.1% of chain length, at least 1e-4. For
            // example, a chain of length 2 gets 0.002.
            val solveThreshold = if (rawThreshold > 0f) rawThreshold else (chain.chainLength * 0.001f).coerceAtLeast(1e-4f)
            // Foot lock drops the angle limits, so the CCD solve is unconstrained.
            val angleLimitsDeg = if (forceFootLock) {
                emptyList()
            } else {
                parseCcdIkAngleLimitsDeg(context, chain.numBones)
            }
            IkCcdSolver.solve(
                chain = chain,
                target = targetVec3f,
                maxIterations = maxIterations,
                solveDistanceThreshold = solveThreshold,
                angleLimitsDeg = angleLimitsDeg
            )
            // The explicit or resolved pole target is used first; the utility path runs only when
            // it resolved to null.
            finalPoleTargetComponent?.let { poleTarget ->
                IkPoleTargetApplier.applyPoleTarget(chain, poleTarget, poleAngleDeg)
            } ?: IkNodeUtils.applyPoleTargetIfNeeded(
                context = context,
                chain = chain,
                definition = definition,
                localPose = orientedPose,
                poleTargetParam = poleTargetParam,
                jointTargetSpace = jointTargetSpace,
                poleAngleDegParam = poleAngleDegParam,
                jointTargetReferenceBoneParam = poleTargetBoneParam ?: jointTargetReferenceBone
            )
            // Applying the pole rotates the chain and can break the angle limits, so CCD runs
            // again under those limits.
            if (angleLimitsDeg.isNotEmpty()) {
                IkCcdSolver.solve(
                    chain = chain,
                    target = targetVec3f,
                    maxIterations = maxIterations,
                    solveDistanceThreshold = solveThreshold,
                    angleLimitsDeg = angleLimitsDeg
                )
            }
        } else {
            chain.solveForTarget(targetVec3f)
            finalPoleTargetComponent?.let { poleTarget ->
                IkPoleTargetApplier.applyPoleTarget(chain, poleTarget, poleAngleDeg)
            } ?: IkNodeUtils.applyPoleTargetIfNeeded(
                context = context,
                chain = chain,
                definition = definition,
                localPose = orientedPose,
                poleTargetParam = poleTargetParam,
                jointTargetSpace = jointTargetSpace,
                poleAngleDegParam = poleAngleDegParam,
                jointTargetReferenceBoneParam = poleTargetBoneParam ?: jointTargetReferenceBone
            )
        }

        val effector = chain.effectorLocation
        val dx = effector.x - targetVec3f.x
        val dy = effector.y - targetVec3f.y
        val dz = effector.z - targetVec3f.z
        // This is the Euclidean distance between the effector and the target after the chosen
        // solver has run.
        var solveError = kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
        // A retry is allowed when the error is above 5% of chain length. For example, a chain of
        // length 1.5 allows 0.075.
        val retryThreshold = chain.chainLength * 0.05f
        // Only a FABRIK result on an unconstrained two-bone chain with a known pole is retried
        // with the analytic solve. CCD results are kept as they are.
        if (!useTwoBone &&
            usedSolveMode != IkSolveMode.CCDIK &&
            solveError > retryThreshold &&
            chain.numBones == 2 &&
            definition.jointConstraints.isEmpty() &&
            finalPoleTargetComponent != null
        ) {
            applyTwoBoneAnalyticSolve(chain, targetVec3f, finalPoleTargetComponent, poleAngleDeg)
            val effectorRetry = chain.effectorLocation
            val rdx = effectorRetry.x - targetVec3f.x
            val rdy = effectorRetry.y - targetVec3f.y
            val rdz = effectorRetry.z - targetVec3f.z
            solveError = kotlin.math.sqrt(rdx * rdx + rdy * rdy + rdz * rdz)
            // After a retry, the reported mode becomes TWO_BONE so the debug state names the
            // solver that produced the final pose.
            usedSolveMode = IkSolveMode.TWO_BONE
        }
        // These fields keep the last frame's result for the debug display.
        lastSolveError = solveError
        lastSolveMode = usedSolveMode.name

        // Residual logging uses the same 0.1% rule as the CCD threshold, with a floor of 1e-4.
        val residualThreshold = (chain.chainLength * 0.001f).coerceAtLeast(0.0001f)
        if (shouldDebugTraceLog() && solveError > residualThreshold) {
            val effectorFinal = chain.effectorLocation
            logger.debug(
                "LegIkNode '{}' solve residualDist={} mode={} (target={}, effector={})",
                id,
                "%.4f".format(solveError),
                lastSolveMode,
                targetPos,
                Vec3(effectorFinal.x.toDouble(), effectorFinal.y.toDouble(), effectorFinal.z.toDouble())
            )
        } else {
            if (logger.isTraceEnabled) {
                val effectorFinal = chain.effectorLocation
                logger.trace(
                    "LegIkNode '{}' solve residualDist={} mode={} (target={}, effector={})",
                    id,
                    "%.4f".format(solveError),
                    lastSolveMode,
                    targetPos,
                    Vec3(effectorFinal.x.toDouble(), effectorFinal.y.toDouble(), effectorFinal.z.toDouble())
                )
            }
        }

        // The solved chain is written back on top of the oriented pose, using the cache from that
        // pose and blended by influence.
        val solvedPose = applyIKResultWithSolver(
            context = context,
            inputPose = orientedPose,
            chain = chain,
            definition = definition,
            model = oModel,
            matrixCache = orientedCache,
            influence = influence
        )
        logStairRearRecoverySolveTraceIfNeeded(
            context = context,
            definition = definition,
            chain = chain,
            targetPos = targetPos,
            solveError = solveError,
            solveMode = usedSolveMode.name
        )
        // Root motion and its source pass through unchanged; only the pose is replaced.
        return NodeOutput.fromPoseWithRootMotionSource(solvedPose, inputRootMotion, inputSource)
    }

}
