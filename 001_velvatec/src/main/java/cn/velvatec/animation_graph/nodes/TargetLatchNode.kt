/*
 * Holds a target candidate across updates, keeping the held candidate and its age in the update
 * context's memory store under this node's id. An incoming candidate replaces the held one when
 * nothing is held, when its target is within tolerance of the held one, or when its score is at
 * least as high; otherwise the held one survives while its age stays within expiry_seconds.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.CandidateData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/** Latches a target candidate, keeping the previous one for up to `expiry_seconds` when no better one arrives. */
class TargetLatchNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_STATEFUL)
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(inputAny("candidate", context))
    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val candidate = inputCandidate("candidate", context)
        // A teleport clears the latch just like an explicit reset.
        val reset = inputBool("reset", context) || updateContext.isTeleporting
        val tolerance = inputFloat("tolerance", context, 0.15f).toDouble()
        val expiry = inputFloat("expiry_seconds", context, 0.25f)
        val previous = updateContext.memoryStore.read(id, "candidate") as CandidateData?
        var age = updateContext.memoryStore.read(id, "age") as Float? ?: 0f
        val sameTarget = candidate != null && previous != null && candidate.target.distanceTo(previous.target) <= tolerance
        val next = when {
            reset -> null
            candidate != null && (previous == null || sameTarget || candidate.score >= previous.score) -> candidate
            // The age compared here is the one stored before this update, so expiry counts time
            // since the candidate was last taken.
            previous != null && age <= expiry -> previous
            else -> null
        }
        // Age restarts at zero only when the incoming candidate was taken; a kept or cleared latch
        // keeps accumulating frame time.
        age = if (candidate != null && next === candidate) 0f else age + updateContext.deltaTime
        updateContext.memoryStore.write(id, "candidate", next)
        updateContext.memoryStore.write(id, "age", age)
        return NodeOutput.fromAny(linkedMapOf("candidate" to next, "latched" to (next != null), "age_seconds" to age))
    }
}
