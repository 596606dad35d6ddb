package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.ProjectToSurfaceRequest
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Resolve a projected support point on a surface.
 *
 * Inputs:
 * - `point` (vector3): query point.
 * - `direction` (vector3, default `(0,-1,0)`): projection direction.
 * - `distance` (double, default `2.0`): max projection distance.
 * - `walkable_only` (bool, default `false`): if true, accept only walkable normals.
 * - `walkable_normal_y` (double, default `0.7`): walkable threshold on hit normal Y.
 * - `collision_mask` (int, default `3`): collision layer mask.
 * - `debug_label` (string): optional runtime debug tag.
 *
 * Output: the world query service's projection result, or null without a service.
 */
class ProjectToSurfaceNode : PrimitiveNode() {
    /**
     * Declares the world-query capability so the update pass calls onUpdateEvaluate with a query
     * service.
     */
    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    /**
     * Outside the update pass there is no world access, so the output is always null.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(null)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Without a query service the node outputs null rather than a guessed surface point.
        val queryService = updateContext.worldQueryService ?: return NodeOutput.fromAny(null)
        val projected = queryService.projectToSurface(
            ProjectToSurfaceRequest(
                entity = context.animatable.animatable as? LivingEntity,
                point = inputVec3("point", context),
                direction = inputVec3("direction", context, Vec3(0.0, -1.0, 0.0)),
                distance = inputDouble("distance", context, 2.0),
                walkableOnly = inputBool("walkable_only", context, false),
                walkableNormalY = inputDouble("walkable_normal_y", context, 0.7),
                collisionMask = inputInt("collision_mask", context, 3),
                debugLabel = inputString("debug_label", context),
            )
        )
        return NodeOutput.fromAny(projected)
    }
}
