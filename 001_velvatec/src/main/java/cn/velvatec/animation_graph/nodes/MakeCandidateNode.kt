/*
 * Gathers its inputs into one CandidateData value, without judging them. Position and walkability
 * come from an optional surface hit when those inputs are not wired.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.CandidateData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.SurfaceHitData
import cn.velvatec.animation_graph.execution.GraphContext

import net.minecraft.world.phys.Vec3

/**
 * Assembles candidate payloads without interpreting scoring or legality.
 */
class MakeCandidateNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val surface: SurfaceHitData? = inputSurface("surface", context)
        // With no target input, the position comes from the surface's position. With no surface
        // either, it is Vec3.ZERO.
        val position = inputVec3("target", context, surface?.position ?: Vec3.ZERO)
        val score = inputFloat("score", context, 0.0f)
        val reason = inputString("reason", context)
        // Without an explicit walkable input, the surface's flag is used. With no surface, the
        // candidate counts as walkable.
        val walkable = inputBool("walkable", context, surface?.walkable ?: true)
        val clearance = inputBool("clearance", context, true)
        val heightDelta = inputDouble("height_delta", context, 0.0)
        // An empty signature is replaced by one built from the resolved position by
        // stableHashString.
        val signature = inputString("signature", context).ifEmpty { stableHashString(position) }
        val metadata = inputMap("metadata", context)
        return NodeOutput.fromAny(
            CandidateData(
                target = position,
                surface = surface,
                score = score,
                reason = reason,
                walkable = walkable,
                clearance = clearance,
                heightDelta = heightDelta,
                signature = signature,
                metadata = metadata
            )
        )
    }
}
