/*
 * Turns the receiver's per-node debug summary into a function from node to text.
 */
package cn.velvatec.animation_graph.instance

internal class DebugAnimationNodeSummaryFunction(private val receiver: ParallelGraphInstance) : Function1<NodeInstance, String> {

  override fun invoke(node: NodeInstance): String {
    return receiver.debugAnimationNodeSummary(node)
  }
}
