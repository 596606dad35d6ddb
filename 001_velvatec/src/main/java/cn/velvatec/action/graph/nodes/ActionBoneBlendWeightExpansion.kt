package cn.velvatec.action.graph.nodes

// Gives each pose bone without its own weight the weight of its closest weighted ancestor
// listed in descendantRoots; returns the original map if nothing was added.
internal fun expandActionBoneBlendWeights(
    weights: Map<String, Float>,
    descendantRoots: Set<String>,
    poseBones: Set<String>,
    parentNameOf: (String) -> String?
): Map<String, Float> {
    // Any empty input means nothing can be inherited, so the caller's map is returned as is.
    if (weights.isEmpty() || descendantRoots.isEmpty() || poseBones.isEmpty()) return weights
    val expanded = LinkedHashMap(weights)
    var changed = false
    for (boneName in poseBones) {
        // Bones with their own weight keep it; inherited weights never override explicit ones.
        if (boneName in expanded) continue
        // Guards against cycles in the parent chain.
        val visited = HashSet<String>()
        var parentName = parentNameOf(boneName)
        while (parentName != null && visited.add(parentName)) {
            // Looks up the original map, so a weight inherited during this loop is never passed on
            // to another bone.
            val parentWeight = weights[parentName]
            // A weighted ancestor outside descendantRoots is skipped and the walk continues
            // upward.
            if (parentName in descendantRoots && parentWeight != null) {
                expanded[boneName] = parentWeight
                changed = true
                break
            }
            parentName = parentNameOf(parentName)
        }
    }
    return if (changed) expanded else weights
}
