/*
 * Describes one workspace tree row as an immutable value: display text, indentation depth, state
 * flags, and optional pack and model references.
 */
package cn.velvatec.ui.workspace

import net.minecraft.network.chat.Component

/**
 * tooltip defaults to label only at construction, so copy(label = ...) keeps the old tooltip.
 */
data class DbeWorkspaceTreeRow(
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
    val tooltip: Component = label,
    val modelIndex: String? = null
)
