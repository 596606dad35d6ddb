/*
 * Sweeps a capsule from a start point along a displacement through the update context's world
 * query service and outputs the collision result. Plain evaluation outputs null. The cast runs
 * only in update evaluation, which the node declares through the UPDATE_WORLD_QUERY capability.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.CollisionHitData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.ShapeCastRequest
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity

/**
 * 胶囊体扫掠碰撞节点。
 *
 * 输入：
 * - `capsule`：胶囊体参数
 * - `start`：扫掠起点
 * - `delta`：本次扫掠位移
 * - `collision_mask`：参与碰撞查询的掩码，默认 3
 * - `debug_label`：调试标签
 *
 * 输出：
 * - 碰撞结果快照，结构见 [CollisionHitData]
 *
 * 行为说明：
 * - 未挂载 `GraphWorldQueryService` 时，返回未命中结果
 * - 查询服务未返回结果时，同样返回未命中结果
 * - 仅在更新阶段执行查询，普通求值输出空值
 */
class ShapeCastNode : PrimitiveNode() {

    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(null)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Start, delta and label are read before the service check because the miss built without
        // a service carries them too.
        val start = inputVec3("start", context)
        val delta = inputVec3("delta", context)
        val debugLabel = inputString("debug_label", context)
        // Without a service, the output is a miss tagged no_world_query_service. When the service
        // returns null, it is a miss tagged miss, so downstream nodes get a miss instead of null.
        val service = updateContext.worldQueryService
            ?: return NodeOutput.fromAny(collisionMiss(start, delta, debugLabel, "no_world_query_service"))
        return NodeOutput.fromAny(
            service.shapeCast(
                ShapeCastRequest(
                    entity = context.animatable.animatable as? LivingEntity,
                    capsule = inputCapsule("capsule", context),
                    start = start,
                    delta = delta,
                    collisionMask = inputInt("collision_mask", context, 3),
                    debugLabel = debugLabel
                )
            ) ?: collisionMiss(start, delta, debugLabel, "miss")
        )
    }
}
