/*
 * Immutable card that pairs an id with a shown title and value.
 */
package cn.velvatec.ui.workspace

import net.minecraft.network.chat.Component

data class DbeWorkspaceBindingCard(
    val id: String,
    val title: Component,
    val value: Component
)
