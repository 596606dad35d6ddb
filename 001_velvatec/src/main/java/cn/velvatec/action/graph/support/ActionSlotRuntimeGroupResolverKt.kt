/*
 * Looks up the runtime group configured for the action's slot id and returns its id, or an empty
 * string when no group exists.
 */
@file:JvmName("ActionSlotRuntimeGroupResolverKt")

package cn.velvatec.action.graph.support

import cn.velvatec.action.asset.ActionSlotConfiguration
import cn.velvatec.animation_graph.data.ActiveAnimationData

fun resolveActionSlotRuntimeGroupId(
    configuration: ActionSlotConfiguration,
    action: ActiveAnimationData
): String = configuration.runtimeGroupForSlot(action.actionSlotId)?.id.orEmpty()
