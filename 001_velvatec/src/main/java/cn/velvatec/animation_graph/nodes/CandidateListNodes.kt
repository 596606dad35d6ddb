package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

/** The candidates of "candidates" ordered by score, highest first unless "descending" is false; equal scores keep their order. */
class SortCandidatesNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Entries that coerceCandidate rejects are dropped.
        val candidates = inputAnyList("candidates", context).mapNotNull(::coerceCandidate)
        val descending = inputBool("descending", context, true)
        // Kotlin's sortedBy and sortedByDescending are stable, so equal scores keep input order.
        val sorted = if (descending) candidates.sortedByDescending { it.score } else candidates.sortedBy { it.score }
        return NodeOutput.fromAny(sorted)
    }
}

/** The weighted sum of "scores", each times its entry in "weights" (1 where a weight is missing). */
class BlendScoresNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val scores = inputAnyList("scores", context).map { UpdateNodeSupport.coerceFloat(it, 0f) }
        val weights = inputAnyList("weights", context).map { UpdateNodeSupport.coerceFloat(it, 1f) }
        // Summed as Double. Scores past the end of "weights" use 1; extra weights are ignored.
        // E.g. scores [2, 3], weights [0.5] give 4.
        val total = scores.withIndex().sumOf { (index, score) -> (score * weights.getOrElse(index) { 1f }).toDouble() }
        return NodeOutput.fromFloat(finiteOr(0f, total.toFloat()))
    }
}

/**
 * A collision mask for the world queries: bit 1 for terrain, bit 2 for entities, as
 * "include_terrain" and "include_entities" say, plus any bits given in "extra_mask".
 */
class CollisionMaskSelectNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        var mask = inputInt("extra_mask", context, 0)
        // OR keeps bits from extra_mask; with both flags off only extra_mask remains.
        if (inputBool("include_terrain", context, true)) mask = mask or 1
        if (inputBool("include_entities", context, true)) mask = mask or 2
        return NodeOutput.fromInt(mask)
    }
}
