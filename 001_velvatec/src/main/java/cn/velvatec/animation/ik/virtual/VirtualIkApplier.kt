/*
 * Solves a two-bone virtual IK chain against a world-space target and writes the result into a
 * LOCAL pose as rotation-only component-space overrides. solveAndApply evaluates the chain from
 * the input pose, then solves it. It turns each profile segment into a target matrix for its
 * driven bone and blends those targets in with a clamped alpha. Finally it re-evaluates the chain
 * on the output pose to measure how far the tip landed from the solved tip. Warnings gather in one
 * mutable list passed into the private helpers, and every early return hands back the input pose
 * unchanged.
 */
package cn.velvatec.animation.ik.virtual

import cn.velvatec.animation.ik.apply.IkComponentBoneTarget
import cn.velvatec.animation.ik.apply.IkComponentSpacePoseApplier
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import kotlin.math.max

/**
 * Converts a virtual IK solution into component-space transform overrides.
 */
object VirtualIkApplier {

    fun solveAndApply(
        inputPose: PoseData,
        model: ModelOrigin,
        profile: VirtualIkRigProfile,
        target: Vec3,
        influence: Float = 1.0F,
    ): VirtualIkApplyResult {
        val warnings = mutableListOf<VirtualIkWarning>()
        // Any other pose space is passed through untouched, with a single warning and no residual.
        if (inputPose.space != GraphPoseSpace.LOCAL) {
            warnings += VirtualIkWarning(
                "virtual_ik_pose_space",
                "Virtual IK writeback expected LOCAL pose, got ${inputPose.space}",
            )
            return VirtualIkApplyResult(inputPose, VirtualIkDiagnostics(warnings))
        }

        // When evaluation fails, no warnings have been collected yet, so returning a fresh
        // single-warning list loses nothing.
        val evaluatedChain = VirtualIkRigEvaluator.evaluate(profile, inputPose, model, target)
        if (evaluatedChain == null) {
            return VirtualIkApplyResult(
                inputPose,
                VirtualIkDiagnostics(
                    listOf(
                        VirtualIkWarning(
                            "virtual_ik_chain_eval_failed",
                            "Unable to evaluate virtual IK chain '${profile.name}'",
                        ),
                    ),
                ),
            )
        }
        warnings += evaluatedChain.warnings

        // Solver warnings follow evaluator warnings, so the diagnostics list keeps pipeline order.
        val solution = VirtualIkTwoBoneSolver.solve(evaluatedChain, target, profile.solveOptions)
        warnings += solution.warnings

        // Targets come from the pre-IK input pose, and segments that fail any check are skipped,
        // so this list can be shorter than profile.segments.
        val targets = buildComponentTargets(inputPose, model, profile, evaluatedChain, solution, warnings)
        if (targets.isEmpty()) {
            warnings += VirtualIkWarning(
                "virtual_ik_no_targets",
                "Virtual IK profile '${profile.name}' produced no writable bone targets",
            )
            return VirtualIkApplyResult(inputPose, VirtualIkDiagnostics(warnings))
        }

        // Only the first non-ROTATION_ONLY segment is reported, and the applier below still runs
        // with applyPositions false whatever the policies are.
        val firstLinear = profile.segments.firstOrNull {
            it.writeBackPolicy != VirtualIkWriteBackPolicy.ROTATION_ONLY
        }
        if (firstLinear != null) {
            warnings += VirtualIkWarning(
                "virtual_ik_writeback_policy_unsupported",
                "VirtualIkWriteBackPolicy ${firstLinear.writeBackPolicy} is not implemented yet; using ROTATION_ONLY",
            )
        }

        // Example: ikWeight 0.8 with influence 1.5 gives 1.2, which is clamped to 1.0; an
        // influence of 0 gives alpha 0.
        val alpha = (profile.writeBack.ikWeight * influence).coerceIn(0.0F, 1.0F)
        val outputPose = IkComponentSpacePoseApplier.apply(
            inputPose = inputPose,
            targets = targets,
            alpha = alpha,
            model = model,
            applyPositions = false, // Virtual IK writes rotations only.
            applyScale = false,
        )
        // The residual compares the written pose against the solved tip, not the requested target,
        // so it reflects loss from rotation-only writeback and from alpha below 1. A null residual
        // skips the threshold check.
        val residual = computeResidual(outputPose, model, profile, target, solution, warnings)
        if (residual != null && residual > profile.writeBack.maxResidualError) {
            warnings += VirtualIkWarning(
                "virtual_ik_residual_large",
                "Rotation-only virtual IK residual is $residual for '${profile.name}'",
            )
        }
        // The pole point in the trace is root plus poleDir scaled by the longer segment; with
        // lengths 0.6 and 0.4 the scale is 0.6.
        return VirtualIkApplyResult(
            pose = outputPose,
            diagnostics = VirtualIkDiagnostics(warnings, residual),
            trace = VirtualIkTrace(
                evaluatedChain.root,
                evaluatedChain.mid,
                evaluatedChain.tip,
                solution.tip,
                solution.mid,
                solution.tip,
                evaluatedChain.root.add(
                    evaluatedChain.poleDir.scale(max(evaluatedChain.upperLength, evaluatedChain.lowerLength)),
                ),
            ),
        )
    }

    /**
     * For each segment, this reads the driven bone's component transform from the input pose. It
     * builds a target matrix from the bone's pivot position, its world matrix and the change from
     * the current segment direction to the solved one.
     */
    private fun buildComponentTargets(
        inputPose: PoseData,
        model: ModelOrigin,
        profile: VirtualIkRigProfile,
        chain: VirtualIkPreparedChain,
        solution: VirtualIkTwoBoneSolution,
        warnings: MutableList<VirtualIkWarning>,
    ): List<IkComponentBoneTarget> {
        // The cache is shared by all segments in this call, so transforms already computed for one
        // bone are reused for the next segment.
        val cache = mutableMapOf<String, Matrix4f>()
        val result = mutableListOf<IkComponentBoneTarget>()
        for (segment in profile.segments) {
            val bone = model.getBone(segment.drivenBoneName)
            if (bone == null) {
                warnings += VirtualIkWarning(
                    "virtual_ik_driven_bone_missing",
                    "Driven bone '${segment.drivenBoneName}' was not found",
                )
                continue
            }
            // Because this reads inputPose, each segment's target is independent of the targets
            // built for earlier segments.
            val global = IkSpaceSolver.computeGlobalTransform(inputPose, segment.drivenBoneName, model, cache)
            if (global == null) {
                warnings += VirtualIkWarning(
                    "virtual_ik_driven_transform_missing",
                    "Driven bone '${segment.drivenBoneName}' has no component transform",
                )
                continue
            }
            // Index 0 maps to root→mid and 1 to mid→tip, and the same index is used on both chains
            // so the two directions describe the same segment.
            val currentSegment = segmentPoints(segment.index, chain.root, chain.mid, chain.tip)
            val solvedSegment = segmentPoints(segment.index, solution.root, solution.mid, solution.tip)
            if (currentSegment == null || solvedSegment == null) {
                warnings += VirtualIkWarning(
                    "virtual_ik_segment_index_invalid",
                    "Virtual segment index ${segment.index} is invalid for '${segment.name}'",
                )
                continue
            }
            val currentDir = currentSegment.second.subtract(currentSegment.first)
            val solvedDir = solvedSegment.second.subtract(solvedSegment.first)
            // The normalized values are discarded; this only rejects zero-length directions, and
            // the raw vectors are what get passed on.
            if (VirtualIkMath.safeNormalize(currentDir) == null || VirtualIkMath.safeNormalize(solvedDir) == null) {
                warnings += VirtualIkWarning(
                    "virtual_ik_segment_direction_invalid",
                    "Virtual segment '${segment.name}' has a degenerate direction",
                )
                continue
            }
            val targetWorld = IkSpaceSolver.buildTargetMatrixFromPositionAndDeltaDirection(
                global.pivotPosition,
                currentDir,
                solvedDir,
                global.worldMatrix,
                bone,
            )
            // Two segments driving the same bone each add their own target, since nothing here
            // deduplicates them.
            result += IkComponentBoneTarget(segment.drivenBoneName, targetWorld)
        }
        return result
    }

    private fun computeResidual(
        outputPose: PoseData,
        model: ModelOrigin,
        profile: VirtualIkRigProfile,
        target: Vec3,
        solution: VirtualIkTwoBoneSolution,
        warnings: MutableList<VirtualIkWarning>,
    ): Double? {
        // The full evaluator runs again on the blended output with the same profile and target.
        val outputChain = VirtualIkRigEvaluator.evaluate(profile, outputPose, model, target)
        if (outputChain == null) {
            warnings += VirtualIkWarning(
                "virtual_ik_residual_eval_failed",
                "Unable to re-evaluate virtual IK chain '${profile.name}' after writeback",
            )
            return null
        }
        // This is a Euclidean distance; a tip at (0,1,0) against a solved tip at (0,1.1,0) gives
        // 0.1.
        return outputChain.tip.distanceTo(solution.tip)
    }

    /**
     * Any index other than 0 or 1 returns null, which the caller reports as an invalid segment
     * index.
     */
    private fun segmentPoints(index: Int, root: Vec3, mid: Vec3, tip: Vec3): Pair<Vec3, Vec3>? {
        return when (index) {
            0 -> root to mid
            1 -> mid to tip
            else -> null
        }
    }
}
