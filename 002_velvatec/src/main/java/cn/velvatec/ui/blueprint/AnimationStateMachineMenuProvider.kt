/*
 * Supplies the "add" entries for the animation state machine editor's context menu as pairs of a
 * fixed id and a translated label.
 */
package cn.velvatec.ui.blueprint

import kotlin.collections.listOf

import net.minecraft.network.chat.Component

/**
 * 动画状态机编辑器右键菜单中的“添加”菜单项。
 */
object AnimationStateMachineMenuProvider {

    /**
     * The ids stay the same in every language, while the labels paired with them in items() are
     * resolved from translation keys each time items() is called.
     */
    const val ADD_STATE = "menu_add_animation_state"
    const val ADD_CONDUIT = "menu_add_animation_conduit"
    const val ADD_RESULT = "menu_add_animation_result"

    /**
     * 返回菜单项 ID 与本地化显示文本组成的列表：状态、管道、结果。
     */
    fun items(): List<Pair<String, String>> =
        listOf(
            ADD_STATE to Component.translatable("screen.dbe_npc.animation_state_machine.menu.state").string,
            ADD_CONDUIT to Component.translatable("screen.dbe_npc.animation_state_machine.menu.conduit").string,
            ADD_RESULT to Component.translatable("screen.dbe_npc.animation_state_machine.menu.result").string
        )
}
