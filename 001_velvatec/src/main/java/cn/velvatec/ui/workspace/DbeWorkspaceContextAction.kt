/*
 * Menu action with an id and a label, enabled unless told otherwise.
 */
package cn.velvatec.ui.workspace

import net.minecraft.network.chat.Component

data class DbeWorkspaceContextAction(
    val id: String,
    val label: Component,
    val enabled: Boolean = true
)
