/*
 * Value pairing an entity's state tree lifecycle stage with the states active at that moment.
 */
package cn.velvatec.state_tree.core

import java.util.UUID

data class StateTreeLifecycleEvent(
    val entityId: UUID,
    val stateTreeId: net.minecraft.resources.ResourceLocation,
    val lifecycle: StateTreeBridgeLifecycle,
    val activeStates: List<String>
)
