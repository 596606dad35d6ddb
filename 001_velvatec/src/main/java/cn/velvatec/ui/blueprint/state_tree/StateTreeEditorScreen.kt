package cn.velvatec.ui.blueprint.state_tree

import net.minecraft.network.chat.Component

/**
 * Prefixes key with the editor's translation namespace and resolves it to plain text.
 */
private fun stText(key: String, vararg args: Any): String = Component.translatable("screen.dbe_npc.state_tree_editor.$key", *args).string
