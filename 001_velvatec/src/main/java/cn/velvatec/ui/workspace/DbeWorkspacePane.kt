/*
 * Lists the four workspace tabs, pairing each stable string id with a translatable label, so the
 * active tab can be named in code while the visible text comes from language files.
 */
package cn.velvatec.ui.workspace

import net.minecraft.network.chat.Component

internal enum class DbeWorkspacePane(
    val id: String,
    val label: Component,
) {
    MENU("menu", Component.translatable("screen.dbe_npc.workspace.tab.menu")),
    NPC("npc", Component.translatable("screen.dbe_npc.workspace.tab.npc")),
    PLAYER("player", Component.translatable("screen.dbe_npc.workspace.tab.player")),
    ANIMATION_EDITOR("animation_editor", Component.translatable("screen.dbe_npc.workspace.tab.animation_editor")),
}
