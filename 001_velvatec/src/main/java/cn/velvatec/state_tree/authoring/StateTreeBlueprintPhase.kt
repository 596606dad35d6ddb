/*
 * Five serializable phase constants, encoded by name through kotlinx.serialization.
 */
package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

@Serializable
enum class StateTreeBlueprintPhase {
    ON_ENTRY,
    ON_EXIT,
    TRANSITION_ACTION,
    INTERNAL_EVENT_ACTION,
    CONDITION
}
