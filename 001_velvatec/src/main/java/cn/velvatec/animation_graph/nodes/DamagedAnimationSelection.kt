package cn.velvatec.animation_graph.nodes

/** A resolved damaged-animation choice, including the parameter snapshot used for diagnostics. */
data class DamagedAnimationSelection(
    val parameterValues: List<Pair<String, String>>,
    val result: DamagedAnimationMatchResult
)
