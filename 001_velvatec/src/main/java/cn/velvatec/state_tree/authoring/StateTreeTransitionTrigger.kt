/*
 * Serializable trigger record: a kind, which defaults to EVENT, plus an event name.
 */
package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

@Serializable
data class StateTreeTransitionTrigger(
    var kind: StateTreeTransitionTriggerKind = StateTreeTransitionTriggerKind.EVENT,
    var event: String = "",
)
