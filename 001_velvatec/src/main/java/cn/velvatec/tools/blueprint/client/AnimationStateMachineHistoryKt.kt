/*
 * Resolves a status key under the state machine status prefix to localized text.
 */
@file:JvmName("AnimationStateMachineHistoryKt")

package cn.velvatec.tools.blueprint.client

import net.minecraft.network.chat.Component

internal fun stateMachineHistoryText(key: String): String =
    Component.translatable("screen.dbe_npc.animation_state_machine.status.$key").string
