package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.GameplayTagsData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GameplayTagsDataSourceRegistry
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.mergeGameplayTagsData
import cn.velvatec.animation_graph.instance.NodeCapability

/**
 * 读取 GAS Gameplay Tags 数据。
 *
 * **能力门控**：PURE_EVALUATE。
 *
 * === 执行语义 ===
 * 从 GAS 快照中读取 tags/activeAbilities。
 * 输出 [GameplayTagsData]。
 *
 * === 数据来源 ===
 * 快照数据与 source registry 提供的数据合并。
 *
 * === 输出 ===
 * - tags = snapshot.allTagPaths + registry data
 * - activeAbilities = snapshot.activeAbilityIdStrings + registry data
 * - activeAbilityCount = snapshot.activeAbilityCount
 */
class ReadGameplayTagsNode : PrimitiveNode() {
    /**
     * Declared pure, so the output may depend only on the GAS snapshot and the registry read for
     * this context, never on mutable node state.
     */
    override val capabilities = setOf(NodeCapability.PURE_EVALUATE)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(gameplayTagsFromSnapshot(context).toMap())
    }

    /**
     * Snapshot values come first; the shared merge helper folds in whatever the registered data
     * sources report for the same context.
     */
    private fun gameplayTagsFromSnapshot(context: GraphContext): GameplayTagsData {
        val fromSnapshot = GameplayTagsData(
            tags = context.gasSnapshot.allTagPaths.toList(),
            activeAbilities = context.gasSnapshot.activeAbilityIdStrings.toList(),
            activeAbilityCount = context.gasSnapshot.activeAbilityCount,
        )
        return mergeGameplayTagsData(
            fromSnapshot,
            GameplayTagsDataSourceRegistry.readSnapshot(context),
        )
    }
}
