/*
 * Looks up a translated screen string under the screen.dbe_npc.input key prefix.
 */
package cn.velvatec.input_mapping.client

import net.minecraft.network.chat.Component

fun inputUiText(scope: String, key: String, vararg args: Any): String =
    Component.translatable("screen.dbe_npc.input.$scope.$key", *args).string
