package cn.velvatec.tools.blueprint.client.state_tree.model

/** Where a transition's arrow starts and ends, and where its label sits, in world units. */
data class StateTreeTransitionGeometry(
    val source: Pair<Double, Double>,
    val target: Pair<Double, Double>,
    val label: Pair<Double, Double>,
)
