/*
 * Turns a movement snapshot map and graph parameters into a movement intent. Forward and left axes
 * come from the raw input parameters when those axes are non-zero, and from the snapshot
 * otherwise. A move direction is then built on the horizontal plane, from the axes, the planar
 * velocity or the look direction, in that order. The node logs one diagnostics line and returns a
 * copy of the snapshot in which only input_forward, input_left, wants_move and move_dir_world are
 * replaced.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.ik.foot_planning.diagnostics.PredictIkReleaseDiagnostics
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import kotlin.math.sqrt

open class MoveIntentResolverNode : NodeInstance() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val snapshot = UpdateNodeSupport.asMap(getInputOrNull("snapshot"))
        val snapshotForward = UpdateNodeSupport.coerceFloat(snapshot["input_forward"])
        val snapshotLeft = UpdateNodeSupport.coerceFloat(snapshot["input_left"])
        // Absent, non-numeric or non-finite parameters read as 0, so they count as no raw input.
        val rawForward = readFloatParam(context, "spark.predict_ik.raw_input_forward")
        val rawLeft = readFloatParam(context, "spark.predict_ik.raw_input_left")
        val rawMagnitude = readFloatParam(context, "spark.predict_ik.raw_input_magnitude").coerceAtLeast(0f)
        val rawAxisMagnitude =
            sqrt(rawForward * rawForward + rawLeft * rawLeft).takeIf(Float::isFinite) ?: 0f
        // The axes switch to raw only when the raw axes themselves are non-zero. With rawMagnitude
        // 0.8 and both raw axes 0, forward and left stay from the snapshot, yet the resolved
        // magnitude is 0.8.
        val hasRawInput = rawMagnitude > INPUT_EPSILON || rawAxisMagnitude > INPUT_EPSILON
        val forward = if (hasRawInput && rawAxisMagnitude > INPUT_EPSILON) rawForward else snapshotForward
        val left = if (hasRawInput && rawAxisMagnitude > INPUT_EPSILON) rawLeft else snapshotLeft
        val planarVelocity = UpdateNodeSupport.coerceVec3(snapshot["entity_velocity"])
        val horizontalSpeed = UpdateNodeSupport.coerceFloat(snapshot["horizontal_speed"])
        val lookDir = UpdateNodeSupport.coerceVec3(snapshot["look_direction"], Vec3(0.0, 0.0, 1.0))
        val inputMagnitude =
            sqrt(forward * forward + left * left).takeIf(Float::isFinite) ?: 0f
        // The magnitude is chosen in this order: the explicit raw magnitude, then the length of
        // the raw axes, then the length of the chosen (snapshot) axes.
        val resolvedInputMagnitude = when {
            rawMagnitude > INPUT_EPSILON -> rawMagnitude
            hasRawInput -> rawAxisMagnitude
            else -> inputMagnitude
        }
        // Without any input, fall back to the snapshot's horizontal speed.
        val wantsMove = if (resolvedInputMagnitude > INPUT_EPSILON) resolvedInputMagnitude else horizontalSpeed

        // A zero or straight-up look vector has no horizontal part, so it falls back to +Z instead
        // of normalizing near zero.
        val planarLook = Vec3(lookDir.x, 0.0, lookDir.z).let {
            if (it.lengthSqr() > 1.0e-9) it.normalize() else Vec3(0.0, 0.0, 1.0)
        }
        // This is the look direction turned a quarter turn about Y. A look of (0,0,1) gives a left
        // of (1,0,0).
        val planarLeft = Vec3(planarLook.z, 0.0, -planarLook.x)
        // With forward 1, left 0 and a look of +Z, the result is (0,0,1). The length grows with
        // the axes, so it is normalized below.
        val intended = planarLook.scale(forward.toDouble()).add(planarLeft.scale(left.toDouble()))
        val planarVel = Vec3(planarVelocity.x, 0.0, planarVelocity.z)
        // moveSource and moveDir test the same conditions in the same order, so the logged source
        // always names the branch moveDir took. The 1e-6 limit on squared length means a length of
        // 1e-3.
        val moveSource = when {
            intended.lengthSqr() > 1.0e-6 -> "input_axes"
            planarVel.lengthSqr() > 1.0e-6 -> "planar_velocity"
            else -> "look_direction"
        }
        val moveDir = when {
            intended.lengthSqr() > 1.0e-6 -> intended.normalize()
            planarVel.lengthSqr() > 1.0e-6 -> planarVel.normalize()
            else -> planarLook
        }
        // The entity is null when the animatable is not an Entity. The logged inputMagnitude is
        // the resolved magnitude, not the length of the snapshot axes.
        PredictIkReleaseDiagnostics.record(
            entity = context.animatable.animatable as? Entity,
            stage = "move_intent",
            detail = "forward=${PredictIkReleaseDiagnostics.formatFloat(forward)} " +
                "left=${PredictIkReleaseDiagnostics.formatFloat(left)} " +
                "inputMagnitude=${PredictIkReleaseDiagnostics.formatFloat(resolvedInputMagnitude)} " +
                "rawForward=${PredictIkReleaseDiagnostics.formatFloat(rawForward)} " +
                "rawLeft=${PredictIkReleaseDiagnostics.formatFloat(rawLeft)} " +
                "rawInputMagnitude=${PredictIkReleaseDiagnostics.formatFloat(rawMagnitude)} " +
                "snapshotForward=${PredictIkReleaseDiagnostics.formatFloat(snapshotForward)} " +
                "snapshotLeft=${PredictIkReleaseDiagnostics.formatFloat(snapshotLeft)} " +
                "horizontalSpeed=${PredictIkReleaseDiagnostics.formatFloat(horizontalSpeed)} " +
                "wantsMove=${PredictIkReleaseDiagnostics.formatFloat(wantsMove)} " +
                "moveSource=$moveSource " +
                "intended=${PredictIkReleaseDiagnostics.formatVec3(intended)} " +
                "planarVelocity=${PredictIkReleaseDiagnostics.formatVec3(planarVelocity)} " +
                "planarLook=${PredictIkReleaseDiagnostics.formatVec3(planarLook)} " +
                "moveDir=${PredictIkReleaseDiagnostics.formatVec3(moveDir)}",
        )

        // Keys other than these four pass through unchanged. move_dir_world is always unit length,
        // because every branch either normalizes or uses the already normalized planar look.
        val result = snapshot.toMutableMap()
        result["input_forward"] = forward
        result["input_left"] = left
        result["wants_move"] = wantsMove
        result["move_dir_world"] = moveDir
        return NodeOutput.fromAny(result)
    }

    companion object {
        private const val INPUT_EPSILON = 1.0e-4f

        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("snapshot", GraphDataType.ANY, false),
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("result", GraphDataType.ANY, false),
        )

        /**
         * Numbers and numeric strings are accepted. Any other type, an unparsable string, NaN or
         * infinity yields 0f.
         */
        private fun readFloatParam(context: GraphContext, name: String): Float {
            return when (val raw = context.getGraphParameter(name)) {
                is Number -> raw.toFloat()
                is String -> raw.toFloatOrNull()
                else -> null
            }?.takeIf { it.isFinite() } ?: 0f
        }
    }
}
