package cn.velvatec.ui.workspace

import net.minecraft.network.chat.Component

/**
 * 对象节点选项行。
 */
data class DbeWorkspaceOptionRow(
    val id: String,
    val label: Component,
    val detail: Component = Component.empty(),
    val selected: Boolean = false,
)
