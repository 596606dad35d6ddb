/*
 * Produces network role data as a map. Plain evaluation always yields NetworkRoleData defaults,
 * while the update path asks the world query service for the role of the animated entity.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NetworkRoleData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity

/**
 * 读取网络角色信息节点。
 *
 * == 执行语义 ==
 * 非 Update 阶段输出 [NetworkRoleData] 默认值。
 *
 * **Update 阶段**：通过 [UpdateContext.worldQueryService] 获取角色数据。
 * worldQueryService 为 null 时 fallback 到 [NetworkRoleData] 默认值。只读。
 *
 * **能力门控**：PURE_EVALUATE + UPDATE_WORLD_QUERY。
 */
class ReadNetworkRoleNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(
        NodeCapability.PURE_EVALUATE,
        NodeCapability.UPDATE_WORLD_QUERY,
    )

    /**
     * No world query is made here, so the default role is the only possible answer.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val role = NetworkRoleData()
        return NodeOutput.fromAny(role.toMap())
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // An animatable that is not a LivingEntity is passed as null. A missing service or a null
        // result both fall back to the defaults.
        val role = updateContext.worldQueryService
            ?.readNetworkRole(context.animatable.animatable as? LivingEntity)
            ?: NetworkRoleData()
        return NodeOutput.fromAny(role.toMap())
    }
}
