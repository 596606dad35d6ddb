/*
 * Gathers the entity's motion and input state from the graph context into one insertion-ordered
 * map, output on the snapshot port. Each evaluation also records the same values in the
 * foot-planning release diagnostics. Missing context values get defaults, so consumers always see
 * the same keys.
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

open class EntityMotionSnapshotNode : NodeInstance() {

    companion object {
        /**
         * This single ANY-typed port carries the map built in onEvaluate.
         */
        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("snapshot", GraphDataType.ANY, false)
        )
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val velocity = context.entityVelocity ?: Vec3.ZERO
        // A horizontal speed supplied by the context is preferred. Otherwise it is derived as the
        // planar magnitude of the velocity, which is itself zero when absent.
        val horizontalSpeed = context.horizontalSpeed ?: UpdateNodeSupport.planarMagnitude(velocity)
        // Position and velocity default to zero, on_ground defaults to false, and look_direction
        // defaults to +Z (0, 0, 1).
        val snapshot = linkedMapOf<String, Any?>(
            "entity_y" to (context.entityPosition?.y ?: 0.0),
            "entity_position" to (context.entityPosition ?: Vec3.ZERO),
            "entity_velocity" to velocity,
            "horizontal_speed" to horizontalSpeed,
            "on_ground" to (context.entityOnGround ?: false),
            "look_direction" to (context.entityLookDirection ?: Vec3(0.0, 0.0, 1.0)),
            "body_yaw" to context.bodyYawDeg,
            "input_forward" to context.inputSnapshot.forwardAxis,
            "input_left" to context.inputSnapshot.leftAxis,
            "jumping" to context.inputSnapshot.jump,
        )
        // The diagnostics line formats the raw context position and look direction rather than the
        // defaulted ones. It passes null as the entity when the animatable is not an Entity.
        PredictIkReleaseDiagnostics.record(
            context.animatable.animatable as? Entity,
            "motion_snapshot",
            "entityPos=${PredictIkReleaseDiagnostics.formatVec3(context.entityPosition)} " +
                "velocity=${PredictIkReleaseDiagnostics.formatVec3(velocity)} " +
                "horizontalSpeed=${PredictIkReleaseDiagnostics.formatFloat(horizontalSpeed)} " +
                "look=${PredictIkReleaseDiagnostics.formatVec3(context.entityLookDirection)} " +
                "bodyYaw=${PredictIkReleaseDiagnostics.formatFloat(context.bodyYawDeg)} " +
                "inputForward=${PredictIkReleaseDiagnostics.formatFloat(context.inputSnapshot.forwardAxis)} " +
                "inputLeft=${PredictIkReleaseDiagnostics.formatFloat(context.inputSnapshot.leftAxis)} " +
                "onGround=${context.entityOnGround ?: false} " +
                "jumping=${context.inputSnapshot.jump}",
        )
        return NodeOutput.fromAny(snapshot)
    }
}
