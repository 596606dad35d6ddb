/*
 * Checks a route asset and collects every problem rather than stopping at the first. Each
 * normalized route is checked for its id, its input tag or event, its target pack, action and
 * slot, and duplication by id and by signature. Messages number routes from 1. The slot-existence
 * check is skipped when knownSlots is null. Tag existence defaults to a registry lookup but can be
 * supplied.
 */
package cn.velvatec.action.trigger.route

import cn.velvatec.action.trigger.event.ActionRouteEventCatalog
import cn.velvatec.tags.asset.GameplayTagNameRules
import cn.velvatec.tags.registry.GameplayTagRegistry

class ActionRouteValidator(
    private val knownSlots: Set<String>? = null,
    private val tagExists: (String) -> Boolean = { GameplayTagRegistry.contains(GameplayTagRegistry.resolve(it)) },
) {

    fun validate(asset: ActionRouteAsset): ActionRouteValidation {
        val errors = mutableListOf<String>()
        val ids = mutableSetOf<String>()
        val signatures = mutableSetOf<Any>()
        asset.normalized().routes.forEachIndexed { index, route ->
            val label = "Action 路由 ${index + 1}"
            // A blank id is never added to ids, so two blank ids report only the blank error.
            if (route.id.isBlank()) errors += "$label 的标识不能为空" else if (!ids.add(route.id)) errors += "$label 的标识重复"
            when (route.triggerSource) {
                // Name rules are checked first; an invalid name short-circuits before the
                // existence lookup.
                ActionRouteTriggerSource.INPUT -> if (!GameplayTagNameRules.isValid(route.inputTag) || !tagExists(route.inputTag)) {
                    errors += "$label 使用了尚未创建的输入标签"
                }

                ActionRouteTriggerSource.EVENT -> if (!ActionRouteEventCatalog.contains(route.eventId)) {
                    errors += "$label 使用了不支持的触发事件"
                }
            }
            if (route.targetPack.isBlank()) errors += "$label 的目标包不能为空"
            if (route.targetAction.isBlank()) errors += "$label 的目标 Action 不能为空"
            if (route.targetSlot.isBlank()) {
                errors += "$label 的目标插槽不能为空"
            } else if (knownSlots != null && route.targetSlot !in knownSlots) {
                errors += "$label 指向了不存在的目标插槽"
            }
            // The second route whose signature equals an earlier one is flagged, even if their ids
            // differ.
            if (!signatures.add(route.signature())) errors += "$label 与其他路由重复"
        }
        return ActionRouteValidation(errors.distinct())
    }
}
