/*
 * Tilts a pose's body and head bones in pitch toward an angle read from graph context parameters,
 * easing the applied angle over successive evaluations. onUpdate records the latest usable frame
 * time, and onEvaluate uses it to cap how far currentPitchRad moves per evaluation, so that angle
 * carries between calls and is reset to zero on initialize and activate. The pitch is added to the
 * X component of each bone's rotation, and root motion passes through from the input.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import kotlin.math.abs

/**
 * 目标高度俯仰对齐节点。
 *
 * 根据上下文参数 `targetHeightAlignActive/targetHeightPitch` 计算期望俯仰角，按 `interpSpeed`（度/秒）平滑逼近，
 * 再按 `bodyWeight*alpha` 与 `headWeight*alpha` 叠加到 `bodyBone` 与 `headBone` 的旋转上。
 *
 * - `inputPose`：上游姿态输入。
 *
 * 输出：
 * - 对齐后姿态，根运动沿用输入。
 */
class TargetHeightAlignNode : NodeInstance() {
    private var currentPitchRad = 0.0
    /**
     * Starts at 0.05 seconds so an evaluation before any update still has a step size; zero,
     * negative or non-finite deltas are ignored and the previous value is kept.
     */
    private var lastDeltaTime = 0.05f

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        currentPitchRad = 0.0
    }

    override fun onActivate() {
        super.onActivate()
        currentPitchRad = 0.0
    }

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        if (context.deltaTime.isFinite() && context.deltaTime > 0f) {
            lastDeltaTime = context.deltaTime
        }
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // A missing input, or one without a pose, produces an empty pose with zero root motion
        // rather than a pass-through.
        val input = getInputOrNull("inputPose") ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)

        val pose = input.pose ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        val bodyBone = getStringParameter("bodyBone", "waist", context).trim()
        val headBone = getStringParameter("headBone", "head", context).trim()
        val bodyWeight = getFloatParameter("bodyWeight", 0.75f, context).coerceIn(0f, 1f)
        val headWeight = getFloatParameter("headWeight", 0.25f, context).coerceIn(0f, 1f)
        val maxUpAngleDeg = getFloatParameter("maxUpAngleDeg", 45f, context).coerceIn(0f, 89f)
        val maxDownAngleDeg = getFloatParameter("maxDownAngleDeg", 45f, context).coerceIn(0f, 89f)
        val interpSpeed = getFloatParameter("interpSpeed", 180f, context).coerceAtLeast(0f)
        val alpha = getFloatParameter("alpha", 1f, context).coerceIn(0f, 1f)
        // The context flag counts as on only above 0.5; when off the target is zero, so the pitch
        // eases back to neutral instead of snapping.
        val active = context.getFloatParameter("targetHeightAlignActive", 0f) > 0.5f
        val desiredPitchRad = targetHeightPitchRad(
            pitchDeg = if (active) context.getFloatParameter("targetHeightPitch", 0f) else 0f,
            maxUpDeg = maxUpAngleDeg,
            maxDownDeg = maxDownAngleDeg
        )
        // Example: 180 degrees per second at 0.05 s allows 9 degrees, about 0.157 rad, per
        // evaluation; a speed of zero makes the step unbounded, so the target is reached at once.
        val maxDeltaRad = if (interpSpeed <= 0f) Double.POSITIVE_INFINITY else Math.toRadians((interpSpeed * lastDeltaTime).toDouble())
        currentPitchRad = approachTargetHeightPitchRad(currentPitchRad, desiredPitchRad, maxDeltaRad)
        // Snaps tiny residues to exactly zero so the pass-through check below can use an exact
        // comparison.
        if (abs(currentPitchRad) < 1.0e-6) {
            currentPitchRad = 0.0
        }
        if (alpha <= 0f || bodyBone.isEmpty() || currentPitchRad == 0.0) {
            return passThrough(pose, input)
        }

        // With the default weights and full alpha, a current pitch of 0.2 rad adds 0.15 rad to the
        // body bone and 0.05 rad to the head.
        var adjustedPose = addPitch(pose, bodyBone, currentPitchRad * bodyWeight * alpha)
        // Skipping a head that names the body bone keeps that bone from being tilted twice.
        if (headBone.isNotEmpty() && headBone != bodyBone && headWeight > 0f) {
            adjustedPose = addPitch(adjustedPose, headBone, currentPitchRad * headWeight * alpha)
        }
        return NodeOutput.fromPoseWithRootMotionSource(adjustedPose, input.rootMotion, input)
    }

    private fun passThrough(pose: PoseData, input: NodeOutput): NodeOutput {
        return NodeOutput.fromPoseWithRootMotionSource(pose, input.rootMotion, input)
    }

    private fun addPitch(pose: PoseData, boneName: String, pitchRad: Double): PoseData {
        // A bone absent from the pose leaves the pose unchanged.
        val transform = pose.getBoneTransform(boneName) ?: return pose
        val adjusted = transform.copy(
            rotation = transform.rotation.add(Vec3(pitchRad, 0.0, 0.0))
        )
        return pose.withBoneTransform(boneName, adjusted)
    }
}
