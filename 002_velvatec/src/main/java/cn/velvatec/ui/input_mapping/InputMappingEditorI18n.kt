/*
 * Builds the scoped translation key and returns its resolved text.
 */
package cn.velvatec.ui.input_mapping

import net.minecraft.network.chat.Component

internal fun inputUiText(scope: String, key: String, vararg args: Any?): String =
    Component.translatable("screen.dbe_npc.input.$scope.$key", *args).string
