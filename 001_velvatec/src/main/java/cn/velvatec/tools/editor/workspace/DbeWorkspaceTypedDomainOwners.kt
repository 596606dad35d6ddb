/*
 * Builds display Components for workspace model labels and status lines, choosing between
 * translated and literal text.
 */
package cn.velvatec.tools.editor.workspace

import net.minecraft.network.chat.Component

private const val VANILLA_PLAYER_MODEL_KEY = "screen.dbe_npc.workspace.player.model.vanilla"

/** 原版玩家模型名是翻译键，其余模型名按字面显示。 */
internal fun modelDisplayName(displayName: String): Component =
    if (displayName == VANILLA_PLAYER_MODEL_KEY) Component.translatable(displayName) else Component.literal(displayName)

/**
 * Nests the detail key as a translated argument, so both the status message and its detail are
 * localized.
 */
internal fun npcChangedStatus(detailKey: String): Component =
    Component.translatable("screen.dbe_npc.workspace.npc.status.changed", Component.translatable(detailKey))
