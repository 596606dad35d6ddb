/*
 * Turns a support-segment descriptor and a movement profile into a ground-level foot target for
 * predicted IK. The profile supplies the anchor point and the forward direction in world space.
 * The segment supplies an allowed distance range along that direction and the support height. A
 * preferred distance selects where the target falls within that range. The node does not search
 * geometry; it only reads what it is given and echoes the segment's fields alongside the computed
 * target.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3

/**
 * Predicted-IK support target selector.
 *
 * This node does not search support geometry itself. It consumes a support
 * segment descriptor together with a profile and derives the foot target
 * along the profile's forward direction.
 */
class PredictIkSupportTargetNode : NodeInstance() {

    /**
     * Returns an empty map when the segment, the anchor or the forward direction cannot be read,
     * so downstream nodes must treat an empty map as no target.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val profile = UpdateNodeSupport.asMap(getInputOrNull("profile"))
        // A connected "support" input is used first; the "support" parameter is used only when
        // that input yields nothing.
        val segment = coerceSupportSegment(
            UpdateNodeSupport.readAny(getInputOrNull("support"))
                ?: getParameter("support", context)
        ) ?: return NodeOutput.fromAny(emptyMap<String, Any?>())

        val anchorGround = UpdateNodeSupport.coerceVec3OrNull(profile["anchor_ground"])
            ?: return NodeOutput.fromAny(emptyMap<String, Any?>())
        val forwardDirWorld = UpdateNodeSupport.coerceVec3OrNull(profile["forward_dir_world"])
            ?: return NodeOutput.fromAny(emptyMap<String, Any?>())
        // The NaN default makes missing or unreadable values non-finite, so they are dropped. For
        // example, with startS 1.0 and endS 3.0, a preferred value of 5.0 clamps to 3.0, and a
        // missing value gives 2.0.
        val preferredDistance = UpdateNodeSupport.coerceDouble(
            UpdateNodeSupport.readAny(getInputOrNull("preferred_distance"))
                ?: getParameter("preferred_distance", context),
            Double.NaN
        ).takeIf { it.isFinite() }
        // Without a usable preferred distance, aim for the middle of the segment.
        val targetS = preferredDistance?.coerceIn(segment.startS, segment.endS)
            ?: ((segment.startS + segment.endS) * 0.5)
        // The target moves only in the horizontal plane and forward's y is ignored. Its height
        // comes from the segment. For example, anchor (0, 64, 0), forward (1, 0, 0) and targetS 2
        // give (2, supportY, 0).
        val targetGround = Vec3(
            anchorGround.x + forwardDirWorld.x * targetS,
            segment.supportY,
            anchorGround.z + forwardDirWorld.z * targetS
        )

        return NodeOutput.fromAny(
            linkedMapOf(
                "support_id" to segment.supportId,
                "target_ground" to targetGround,
                "target_s" to targetS,
                "start_s" to segment.startS,
                "end_s" to segment.endS,
                "support_y" to segment.supportY,
                "center_ground" to segment.centerGround,
                "normal_world" to segment.normalWorld,
                "clearance" to segment.clearance,
                "lane_mask" to segment.laneMask
            )
        )
    }

    /**
     * Accepts either snake_case or camelCase keys and returns null unless the value is a map with
     * a readable center ground.
     */
    private fun coerceSupportSegment(value: Any?): PredictIkSupportProfileNodeSupportSegment? {
        val map = value as? Map<*, *> ?: return null
        val centerGround = UpdateNodeSupport.coerceVec3OrNull(map["center_ground"] ?: map["centerGround"]) ?: return null
        // supportY falls back to the center's y. laneMask falls back to Int.MAX_VALUE. clearance
        // is kept only when it is a Number.
        return PredictIkSupportProfileNodeSupportSegment(
            supportId = UpdateNodeSupport.coerceString(map["support_id"] ?: map["supportId"]),
            startS = UpdateNodeSupport.coerceDouble(map["start_s"] ?: map["startS"]),
            endS = UpdateNodeSupport.coerceDouble(map["end_s"] ?: map["endS"]),
            supportY = UpdateNodeSupport.coerceDouble(map["support_y"] ?: map["supportY"], centerGround.y),
            centerGround = centerGround,
            normalWorld = UpdateNodeSupport.coerceVec3OrNull(map["normal_world"] ?: map["normalWorld"]),
            clearance = (map["clearance"] as? Number)?.toDouble(),
            laneMask = UpdateNodeSupport.coerceInt(map["lane_mask"] ?: map["laneMask"], Int.MAX_VALUE)
        )
    }

    private data class PredictIkSupportProfileNodeSupportSegment(
        val supportId: String,
        val startS: Double,
        val endS: Double,
        val supportY: Double,
        val centerGround: Vec3,
        val normalWorld: Vec3?,
        val clearance: Double?,
        val laneMask: Int
    )

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("profile", GraphDataType.ANY, false),
            PortDefinition("support", GraphDataType.ANY, false),
            PortDefinition("preferred_distance", GraphDataType.ANY, false)
        )
        val OUTPUT_PORTS = listOf(
            PortDefinition("target", GraphDataType.ANY, false)
        )
    }
}
