package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.PathData
import cn.velvatec.animation_graph.execution.GraphCommand
import net.minecraft.world.phys.Vec3

/**
 * Result of one step-down evaluation; typedCommands carries the commands that the output,
 * IK-target and foot-lock nodes read from the slice.
 */
data class StepDownPrimitiveTemplateSliceData(
    val startGround: Vec3,
    val targetGround: Vec3,
    val edgeWorld: Vec3?,
    val edgeDistance: Double,
    val heightDelta: Double,
    val pathVersion: Long,
    val pathSignature: String,
    val frontEffectorId: String,
    val rearEffectorId: String,
    val speedHint: Double,
    val phaseDurationSec: Double,
    val targetHoldTicksRemaining: Int,
    val contactWindowActive: Boolean,
    val movementWindowActive: Boolean,
    val path: PathData,
    val meshEnvelope: Map<String, Any>,
    val typedCommands: List<GraphCommand>
)
