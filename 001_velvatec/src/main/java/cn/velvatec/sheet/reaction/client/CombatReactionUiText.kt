package cn.velvatec.sheet.reaction.client

import net.minecraft.network.chat.Component

/**
 * Text of the combat reaction screens, under "screen.dbe_npc.combat_reaction.".
 */
fun combatUiText(key: String, vararg args: Any): String =
    Component.translatable("screen.dbe_npc.combat_reaction.$key", *args).string
