/*
 * Supplies context-menu entries for the animation state machine editor as pairs of action id and
 * localized label. Handlers can match the chosen id against the public constants, and the labels
 * are translated again on each items() call.
 */
package cn.velvatec.tools.blueprint.client

import net.minecraft.network.chat.Component

object AnimationStateMachineMenuProvider {
    fun items(): List<Pair<String, String>> {
        return listOf(
            ADD_STATE to Component.translatable("screen.dbe_npc.animation_state_machine.menu.state").string,
            ADD_CONDUIT to Component.translatable("screen.dbe_npc.animation_state_machine.menu.conduit").string,
            ADD_RESULT to Component.translatable("screen.dbe_npc.animation_state_machine.menu.result").string
        )
    }

    const val ADD_STATE = "menu_add_animation_state"
    const val ADD_CONDUIT = "menu_add_animation_conduit"
    const val ADD_RESULT = "menu_add_animation_result"
}
