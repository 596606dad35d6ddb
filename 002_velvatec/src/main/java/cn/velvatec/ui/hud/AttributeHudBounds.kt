package cn.velvatec.ui.hud

/**
 * Screen rectangle of one attribute HUD panel and how many rows it shows before the overflow line.
 */
data class AttributeHudBounds(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val visibleRows: Int,
)
