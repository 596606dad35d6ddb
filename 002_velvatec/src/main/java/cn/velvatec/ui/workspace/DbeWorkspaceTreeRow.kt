/*
 * Immutable data for one workspace tree row: text, indent depth, folder and expansion state,
 * selection and drag-and-drop flags, and an optional pack id.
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
    val dragSource: Boolean = false,
    val dropTarget: Boolean = false,
    val packId: String? = null,
)
