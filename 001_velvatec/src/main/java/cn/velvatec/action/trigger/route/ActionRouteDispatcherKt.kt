/*
 * Decides whether an action's model binding targets a controller's current model, and a null index
 * never matches.
 */
@file:JvmName("ActionRouteDispatcherKt")

package cn.velvatec.action.trigger.route

import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.model.ModelIndex

fun actionModelMatchesController(actionModel: ActionModelBinding, currentModelIndex: ModelIndex?): Boolean {
    val index = currentModelIndex ?: return false
    // Only the binding's values are trimmed before the exact string comparison.
    return actionModel.modelType.trim() == index.type && actionModel.modelId.trim() == index.location.toString()
}
