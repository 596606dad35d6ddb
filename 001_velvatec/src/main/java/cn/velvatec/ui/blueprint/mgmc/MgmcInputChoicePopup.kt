package cn.velvatec.ui.blueprint.mgmc

import net.minecraft.network.chat.Component

/**
 * Row pitch in pixels; the view hardcodes the same 28 for row height and scrolling, so all three
 * must change together.
 */
private const val MGMC_CHOICE_ROW_HEIGHT = 28

/**
 * Every key is prefixed, so "facing.view" resolves
 * "screen.dbe_npc.animation_graph.choice.facing.view"; the string is resolved at call time.
 */
fun mgmcChoiceText(key: String, vararg args: Any?): String =
    Component.translatable("screen.dbe_npc.animation_graph.choice.$key", *args).string
