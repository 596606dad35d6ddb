/*
 * Describes one row of a workspace tree: its nesting depth, folder and expansion state, toggle id,
 * and selection flags. The defaults give a top-level, unselected leaf with empty detail.
 */
package cn.velvatec.ui.workspace

import net.minecraft.network.chat.Component

internal data class DbeWorkspaceTreeRow(
    val id: String,
    val label: Component,
    val detail: Component = Component.empty(),
    val depth: Int = 0,
    val folder: Boolean = false,
    val expanded: Boolean = false,
    val toggleId: String = "",
    val selected: Boolean = false,
    val active: Boolean = false,
)
