/*
 * Marks candidates that were completed recently as rejected, using a per-node map in the memory
 * store from candidate signature to seconds since completion; plain evaluation passes the
 * candidate through.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

class RejectRecentCandidateNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(inputAny("candidate", context))
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val candidate = inputCandidate("candidate", context)
        val completed = inputBool("complete", context, false)
        val ttl = inputFloat("window_seconds", context, 0.5f)
        val recent = (updateContext.memoryStore.read(id, "recent") as MutableMap<String, Float>? ?: mutableMapOf())
        // Entries age by deltaTime each update and are dropped once older than window_seconds; the
        // map is then written back.
        recent.replaceAll { _, elapsed -> elapsed + updateContext.deltaTime }
        recent.entries.removeIf { it.value > ttl }

        // An empty signature falls back to a hash of the target, a missing candidate to a hash of
        // the raw input.
        val signature = candidate?.signature?.ifEmpty { stableHashString(candidate.target) } ?: stableHashString(inputAny("candidate", context))
        if (completed && signature.isNotBlank()) {
            recent[signature] = 0.0f
        }
        updateContext.memoryStore.write(id, "recent", recent)

        // A candidate completed in this same update is already reported as rejected.
        return NodeOutput.fromAny(linkedMapOf(
            "candidate" to candidate,
            "rejected" to recent.containsKey(signature),
            "signature" to signature,
        ))
    }
}
