/*
 * Immutable view of one state tree's active states, leaf path, last transition, enabled events and
 * variables.
 */
package cn.velvatec.state_tree.model

data class StateTreeSnapshot(
    val stateTreeId: String,
    val activeStates: List<String>,
    val leafPath: List<String>,
    val lastTransition: TransitionRecord?,
    val enabledEvents: Set<String>,
    val tickFrequency: Int,
    val variables: Map<String, Any>
)
