/*
 * Serializable enum of the three kinds a transition trigger can take.
 */
package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

@Serializable
enum class StateTreeTransitionTriggerKind {
    EVENT,
    TICK,
    IMMEDIATE,
}
