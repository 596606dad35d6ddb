package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.util.Mth
import kotlin.math.abs

class MovementLeanNode : NodeInstance() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Read by plain evaluation, which may run apart from the update that writes it.
     */
    @Volatile
    private var currentLeanDeg: Double = 0.0

    private var previousBodyYawDeg: Float? = null

    /**
     * Every lifecycle transition resets state so a stale lean or yaw never carries over into a new
     * activation.
     */
    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        reset()
    }

    override fun onActivate() {
        super.onActivate()
        reset()
    }

    override fun onDeactivate() {
        reset()
    }

    override fun onPostUpdateInactive(context: UpdateContext) {
        reset()
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return applyLean(context, currentLeanDeg)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Reuse mode replays the stored lean without touching the yaw history or easing toward a
        // target.
        if (updateContext.updateMode == GraphUpdateMode.REUSE) {
            return applyLean(context, currentLeanDeg)
        }

        val bodyYawDeg = context.bodyYawDeg.takeIf(Float::isFinite)
        val previousYawDeg = previousBodyYawDeg
        // Stored before any early decision so the next delta is measured from this frame even when
        // the lean target is forced to zero.
        previousBodyYawDeg = bodyYawDeg

        val disableInAir = shouldDisableMovementLeanInAir(
            disableAirborne = getBooleanParameter("disable_airborne", true, context),
            onGround = context.entityOnGround,
        )

        // The first frame after a reset, a non-finite yaw, a teleport or being airborne with
        // disable_airborne all target zero lean.
        val targetLeanDeg = if (updateContext.isTeleporting || disableInAir || bodyYawDeg == null || previousYawDeg == null) {
            0.0
        } else {
            // Wrapping keeps a turn across the ±180 boundary small: 179 to -179 gives a delta of
            // 2, not -358.
            val bodyYawDeltaDeg = Mth.wrapDegrees(bodyYawDeg - previousYawDeg)
            resolveTurnLeanTargetDeg(
                bodyYawDeltaDeg = bodyYawDeltaDeg,
                deltaTimeSeconds = updateContext.deltaTime,
                moveSpeedBlocksPerSecond = context.entityVelocity?.horizontalDistance()?.times(MINECRAFT_TICKS_PER_SECOND)?.toFloat() ?: 0f,
                maxLeanAngleDeg = parameter("max_lean_angle_deg", 12f, context),
                fullLeanTurnSpeedDegPerSecond = parameter("full_lean_turn_speed_deg_per_second", 180f, context),
                fullLeanMovementSpeedBlocksPerSecond = parameter("full_lean_movement_speed_blocks_per_second", 5.6f, context),
            )
        }

        currentLeanDeg = when {
            // A teleport snaps the lean to zero instead of easing back.
            updateContext.isTeleporting -> 0.0
            else -> approachMovementLeanAngle(
                currentLeanDeg = currentLeanDeg,
                targetLeanDeg = targetLeanDeg,
                speedDegPerSecond = parameter(
                    if (abs(targetLeanDeg) <= ANGLE_EPSILON) "return_speed_deg_per_second" else "lean_speed_deg_per_second",
                    if (abs(targetLeanDeg) <= ANGLE_EPSILON) 90f else 120f,
                    context,
                ),
                deltaTimeSeconds = updateContext.deltaTime,
            )
        }

        return applyLean(context, currentLeanDeg)
    }

    private fun applyLean(context: GraphContext, leanDeg: Double): NodeOutput {
        // Without an input pose the node outputs an empty pose with zero root motion.
        val input = getInputOrNull("inputPose") ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        val pose = input.pose ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        // A non-finite alpha disables the lean; otherwise it is clamped to 0..1 and scales only
        // the applied angle, not the stored state.
        val alpha = parameter("alpha", 1.0f, context).takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f
        val leanedPose = applyTurnLeanToPose(
            rawPose = pose,
            fullBodyBone = getStringParameter("full_body_bone", "body", context).trim(),
            bodyBone = getStringParameter("body_bone", "waist", context).trim(),
            headBone = getStringParameter("head_bone", "head", context).trim(),
            leftLegBone = getStringParameter("left_leg_bone", "leftLeg", context).trim(),
            rightLegBone = getStringParameter("right_leg_bone", "rightLeg", context).trim(),
            leanDeg = leanDeg * alpha,
            fullBodyWeight = parameter("full_body_weight", 0.3f, context),
            bodyWeight = parameter("body_weight", 0.7f, context),
            headWeight = parameter("head_weight", 0.2f, context),
            outsideLegWeight = parameter("outside_leg_weight", 0.2f, context),
            insideLegCounterWeight = parameter("inside_leg_counter_weight", 0.1f, context),
        )
        return NodeOutput.fromPoseWithRootMotionSource(leanedPose, input.rootMotion, input)
    }

    private fun parameter(name: String, defaultValue: Float, context: GraphContext): Float {
        return getFloatParameter(name, defaultValue, context)
    }

    private fun reset() {
        currentLeanDeg = 0.0
        previousBodyYawDeg = null
    }

    private companion object {
        private const val MINECRAFT_TICKS_PER_SECOND = 20.0
        private const val ANGLE_EPSILON = 1.0e-5
    }
}
