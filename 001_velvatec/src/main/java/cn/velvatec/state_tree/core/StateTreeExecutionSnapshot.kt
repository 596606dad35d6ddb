/*
 * Immutable value holding one state tree's active state names, variables and step history,
 * compared by value as a data class.
 */
package cn.velvatec.state_tree.core

import cn.velvatec.state_tree.model.StateTreeExecutionRecord

data class StateTreeExecutionSnapshot(
    val stateTreeId: net.minecraft.resources.ResourceLocation,
    val activeStates: List<String>,
    val variables: Map<String, Any>,
    val history: List<StateTreeExecutionRecord>,    // 状态步骤执行历史
)
