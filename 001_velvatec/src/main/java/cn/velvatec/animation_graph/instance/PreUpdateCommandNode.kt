/*
 * Declares a node callback that receives both the graph context and the update context.
 */
package cn.velvatec.animation_graph.instance

import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext

interface PreUpdateCommandNode {
    fun onPreUpdateCommand(
        context: GraphContext,
        updateContext: UpdateContext,
    )
}
