/*
 * Builds a two-way neighbour map from a body plan's effector specs once, then answers neighbour
 * lookups from it; links that name ids outside the plan, or the effector itself, are dropped.
 */
package cn.velvatec.animation.ik.foot_planning.model

/** Which effectors are next to which; a link named by either side counts both ways. */
class PredictIkEffectorAdjacencyGraph private constructor(
    private val adjacency: Map<PredictIkEffectorId, Set<PredictIkEffectorId>>,
) {
    /**
     * Effectors with no kept link have no entry and get an empty set.
     */
    fun neighbors(effectorId: PredictIkEffectorId): Set<PredictIkEffectorId> = adjacency[effectorId].orEmpty()

    companion object {
        @JvmStatic
        fun from(bodyPlan: PredictIkBodyPlan): PredictIkEffectorAdjacencyGraph {
            val ids = bodyPlan.effectorIds()
            val adjacency = LinkedHashMap<PredictIkEffectorId, MutableSet<PredictIkEffectorId>>()
            bodyPlan.effectors.forEach { spec ->
                spec.neighbors.filter { it in ids && it != spec.effectorId }.forEach { other ->
                    adjacency.getOrPut(spec.effectorId) { linkedSetOf() } += other
                    // The reverse edge makes a one-sided link count both ways; the sets absorb
                    // duplicates.
                    adjacency.getOrPut(other) { linkedSetOf() } += spec.effectorId
                }
            }
            return PredictIkEffectorAdjacencyGraph(adjacency)
        }
    }
}
