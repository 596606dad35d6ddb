/*
 * Computes screen rectangles for attribute HUD panels. attributeHudBounds sizes one panel for an
 * anchor from its row count, the screen size and the status-bar clearance. attributeHudPanelBounds
 * filters the requested anchors and drops bar-anchored ones when top panels leave too little room.
 * When top and bottom panels coexist it caps their height, and it narrows panels that share an
 * edge, calling attributeHudBounds once more per anchor with those limits.
 */
package cn.velvatec.ui.hud

import cn.velvatec.ui.hud.AttributeHudPosition.BOTTOM_LEFT
import cn.velvatec.ui.hud.AttributeHudPosition.BOTTOM_RIGHT
import cn.velvatec.ui.hud.AttributeHudPosition.HEALTH
import cn.velvatec.ui.hud.AttributeHudPosition.HIDDEN
import cn.velvatec.ui.hud.AttributeHudPosition.HUNGER
import cn.velvatec.ui.hud.AttributeHudPosition.STATUS
import cn.velvatec.ui.hud.AttributeHudPosition.TOP_LEFT
import cn.velvatec.ui.hud.AttributeHudPosition.TOP_RIGHT
import kotlin.math.max
import kotlin.math.min

/**
 * Resolves the bounds of a HUD panel at the given anchor, or null when it is
 * hidden, empty or does not fit on screen.
 */
fun attributeHudBounds(
    position: AttributeHudPosition,
    screenWidth: Int,
    screenHeight: Int,
    rows: Int,
    statusHeight: Int,
    maxWidth: Int = 182,
    maxHeight: Int = Int.MAX_VALUE,
): AttributeHudBounds? {
    // STATUS is laid out exactly as HEALTH.
    if (position == STATUS) return attributeHudBounds(HEALTH, screenWidth, screenHeight, rows, statusHeight, maxWidth, maxHeight)
    if (rows <= 0 || position == HIDDEN) return null

    val rowHeight = 22
    // TOP_RIGHT starts lower, at 36 px.
    val topMargin = if (position == TOP_RIGHT) 36 else 8
    val bottomMargin = when (position) {
        HEALTH, HUNGER -> statusHeight + 4
        BOTTOM_LEFT, BOTTOM_RIGHT -> 70
        else -> 8
    }
    // Rows that fit are the free height, capped at maxHeight, minus 8 px padding, divided by 22
    // and clamped to 0..7. With HEALTH, screenHeight 240 and statusHeight 39: (240-8-43-8)/22 = 8,
    // so 7.
    val maxVisibleRows = ((min(screenHeight - topMargin - bottomMargin, maxHeight) - 8) / rowHeight)
        .coerceIn(0, 7)
    if (maxVisibleRows == 0 || screenWidth < 32) return null
    // At most 6 rows are shown. When rows exceed that, one visible slot is given to an overflow
    // row: rows 4 with maxVisibleRows 3 gives 2 visible rows and a height of (2+1)*22+8 = 74.
    val visibleRows = if (rows <= min(6, maxVisibleRows)) rows else min(6, maxVisibleRows - 1)

    // Bar anchors are limited to 81 px and others to 182, never above maxWidth.
    val maximumWidth = min(maxWidth, if (position == HEALTH || position == HUNGER) 81 else 182)
    // Keeps an 8 px margin on each side; a result under 32 drops the panel.
    val width = min(maximumWidth, (screenWidth - 16).coerceAtLeast(1))
    if (width < 32) return null
    val overflow = rows > visibleRows
    val height = (visibleRows + if (overflow) 1 else 0) * rowHeight + 8
    val x = when (position) {
        // HEALTH's left edge is at center-91 and HUNGER's right edge at center+91: with
        // screenWidth 320 and width 81, the x values are 69 and 170.
        HEALTH -> screenWidth / 2 - 91
        HUNGER -> screenWidth / 2 + 91 - width
        BOTTOM_RIGHT, TOP_RIGHT -> screenWidth - width - 8
        else -> 8
    }
    val y = when (position) {
        HEALTH, HUNGER -> screenHeight - statusHeight - height - 4
        BOTTOM_LEFT, BOTTOM_RIGHT -> screenHeight - height - 70
        TOP_RIGHT -> 36
        else -> 8
    }
    // x is clamped at 0 so a centered panel on a narrow screen starts on screen.
    return AttributeHudBounds(x.coerceAtLeast(0), y, width, height, visibleRows)
}

fun attributeHudPanelBounds(
    counts: Map<AttributeHudPosition, Int>,
    width: Int,
    height: Int,
    statusHeight: Int,
    hungerHeight: Int = statusHeight,
): Map<AttributeHudPosition, AttributeHudBounds> {
    // Keeps anchors other than STATUS whose panel fits on its own, in input order, so STATUS never
    // appears in the result.
    val active = counts.filterTo(linkedMapOf()) { (position, value) ->
        position != STATUS && attributeHudBounds(position, width, height, value, clearance(hungerHeight, statusHeight, position)) !== null
    }
    val topAnchors = setOf(TOP_LEFT, TOP_RIGHT)
    val requiredAnchors = setOf(HEALTH, HUNGER)
    val bottomAnchors = setOf(HEALTH, HUNGER, BOTTOM_LEFT, BOTTOM_RIGHT)
    requiredAnchors.forEach { required ->
        // Drop a bar-anchored panel when top panels leave it too little vertical room.
        if (active.keys.any(topAnchors::contains) &&
            height - max(70, clearance(hungerHeight, statusHeight, required) + 4) - 40 < 60
        ) {
            active.remove(required)
        }
    }
    val splitHeight = active.keys.any(topAnchors::contains) && active.keys.any(bottomAnchors::contains)
    val reservedBottom = max(70, requiredAnchors.filter(active::containsKey).maxOfOrNull { anchor ->
        clearance(hungerHeight, statusHeight, anchor) + 4
    } ?: 0)
    // Top and bottom panels split the height left after the bottom reserve and a 40 px gap: height
    // 240 with reserve 70 gives (240-70-40)/2 = 65, which allows 2 rows.
    val maxHeight = if (splitHeight) ((height - reservedBottom - 40) / 2).coerceAtLeast(0) else Int.MAX_VALUE
    return active.mapNotNull { (anchor, count) ->
        val wideTop = anchor in topAnchors && topAnchors.all(active::containsKey)
        val wideBottom = anchor in bottomAnchors &&
            active.keys.count(bottomAnchors::contains) > 1
        val columns = if (wideTop || wideBottom) 2 else 1
        val compactNeighbors =
            anchor in setOf(BOTTOM_LEFT, BOTTOM_RIGHT) && anchor !in requiredAnchors && active.keys.any(requiredAnchors::contains)
        // Corner panels beside a bar panel get width/2-107: a width of 400 gives 93.
        val panelWidth = if (compactNeighbors) min(182, width / 2 - 107)
        else min(182, (width - (columns + 1) * 8) / columns)
        // Panels that no longer fit under the reduced width or height are dropped.
        attributeHudBounds(anchor, width, height, count, clearance(hungerHeight, statusHeight, anchor), panelWidth, maxHeight)?.let {
            anchor to it
        }
    }.toMap()
}

/**
 * Only HUNGER uses hungerHeight; every other anchor uses statusHeight.
 */
private fun clearance(hungerHeight: Int, statusHeight: Int, anchor: AttributeHudPosition) =
    if (anchor == HUNGER) hungerHeight else statusHeight
