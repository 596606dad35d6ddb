/*
 * Turns ActionRouteEventCatalog entries into choices, keeping only events flagged
 * canSendFromBlueprint, with the id as value and displayName as label, in catalog order.
 */
@file:JvmName("ActionRouteEventChoicePopupKt")

package cn.velvatec.ui.action

import cn.velvatec.action.trigger.event.ActionRouteEventCatalog
import cn.velvatec.ui.blueprint.mgmc.MgmcInputChoicePopup

fun actionRouteEventChoices(): List<MgmcInputChoicePopup.Choice> {
    return ActionRouteEventCatalog.entries
        .asSequence()
        .filter { it.canSendFromBlueprint }
        .map { event ->
            MgmcInputChoicePopup.Choice(
                value = event.id,
                label = event.displayName,
            )
        }
        .toList()
}
