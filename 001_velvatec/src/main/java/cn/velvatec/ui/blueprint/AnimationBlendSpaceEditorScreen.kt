package cn.velvatec.ui.blueprint

import net.minecraft.network.chat.Component

/**
 * Looks up a blend-space translation key under the fixed prefix and returns the resolved string.
 */
internal fun bsText(
    key: String,
    vararg args: Any,
): String = Component.translatable("screen.dbe_npc.blend_space.$key", *args).string
