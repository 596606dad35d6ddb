/*
 * Holds an optional state machine id and state id plus a stack of string pairs, defaulting to null
 * and empty.
 */
package cn.velvatec.animation_graph.integration

data class AnimationNotifyContext(
    val stateMachineId: String? = null,
    val stateId: String? = null,
    val stack: List<Pair<String, String>> = emptyList(),
)
