/*
 * Outputs 1f when the "tag" input matches any tag from the GAS snapshot or from the gameplay-tags
 * data source registry, and 0f otherwise. The "exact" input, with a fallback of false, is handed
 * to gameplayTagMatches.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GameplayTagsDataSourceRegistry
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeCapability

class HasGameplayTagNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.PURE_EVALUATE)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val gasTags = context.gasSnapshot.allTagPaths
        val dataTags = GameplayTagsDataSourceRegistry.readSnapshot(context).tags
        // The two tag collections are concatenated, so a tag present in both sources appears
        // twice.
        return output(gasTags + dataTags, context)
    }

    private fun output(tags: Collection<String>, context: GraphContext): NodeOutput {
        return NodeOutput.fromFloat(
            if (gameplayTagMatches(tags, inputString("tag", context), inputBool("exact", context, false))) 1f else 0f
        )
    }
}
