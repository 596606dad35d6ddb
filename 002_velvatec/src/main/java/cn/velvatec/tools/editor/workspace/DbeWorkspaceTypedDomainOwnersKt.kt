/*
 * Provides a status component that nests a translated detail key inside the NPC status-changed
 * message.
 */
@file:JvmName("DbeWorkspaceTypedDomainOwnersKt")

package cn.velvatec.tools.editor.workspace

import net.minecraft.network.chat.Component

private const val VANILLA_PLAYER_MODEL_KEY = "screen.dbe_npc.workspace.player.model.vanilla"

internal fun npcChangedStatus(detailKey: String): Component =
    Component.translatable("screen.dbe_npc.workspace.npc.status.changed", Component.translatable(detailKey))
