/*
 * Lists three hit-stop target values, attacker, victim and both, each labeled with text from
 * mgmcChoiceText under the hit_stop keys.
 */
@file:JvmName("ActionHitStopTargetChoicePopupKt")

package cn.velvatec.ui.action

import cn.velvatec.ui.blueprint.mgmc.MgmcInputChoicePopup
import cn.velvatec.ui.blueprint.mgmc.mgmcChoiceText

fun actionHitStopTargetChoices(): List<MgmcInputChoicePopup.Choice> {
    return listOf(
        MgmcInputChoicePopup.Choice("attacker", mgmcChoiceText("hit_stop.attacker")),
        MgmcInputChoicePopup.Choice("victim", mgmcChoiceText("hit_stop.victim")),
        MgmcInputChoicePopup.Choice("both", mgmcChoiceText("hit_stop.both")),
    )
}
