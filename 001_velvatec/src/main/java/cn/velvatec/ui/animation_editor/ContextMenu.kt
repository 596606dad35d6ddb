package cn.velvatec.ui.animation_editor

/**
 * A context menu opened at a screen point. An entry with children opens a submenu, held as child,
 * beside it; labels in selectedLabels are drawn as the current choice. scrollOffset is the number of
 * entries scrolled past at the top.
 */
data class ContextMenu(
    val x: Int,
    val y: Int,
    val actions: List<ContextAction>,
    val selectedLabels: Set<String> = emptySet(),
    val child: ContextMenu? = null,
    val scrollOffset: Int = 0,
)

/**
 * One menu entry. A disabled entry runs nothing and shows disabledReason instead, when given.
 */
class ContextAction(
    val label: String,
    val enabled: Boolean = true,
    val disabledReason: String? = null,
    val children: List<ContextAction> = emptyList(),
    val action: () -> Unit = {},
)
