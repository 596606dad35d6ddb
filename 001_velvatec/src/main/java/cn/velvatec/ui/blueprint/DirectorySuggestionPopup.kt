package cn.velvatec.ui.blueprint

import net.minecraft.network.chat.Component

/**
 * Resolves a directory suggestion translation key under the graph prefix.
 */
private fun directorySuggestionText(key: String): String =
    Component.translatable("screen.dbe_npc.animation_graph.suggestion_directory.$key").string
