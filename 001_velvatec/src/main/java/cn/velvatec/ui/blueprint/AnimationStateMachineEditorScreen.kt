package cn.velvatec.ui.blueprint

import net.minecraft.network.chat.Component

/**
 * Resolves a translation key under the state machine screen prefix now.
 */
private fun smText(key: String, vararg args: Any): String =
    Component.translatable("screen.dbe_npc.animation_state_machine.$key", *args).string
