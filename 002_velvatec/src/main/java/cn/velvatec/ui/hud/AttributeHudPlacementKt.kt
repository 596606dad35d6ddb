/*
 * Works out the placement for one HUD row. It uses the row's own display locations first, then the
 * per-id configuration, and finally falls back to the older global position, overhead flag and pin
 * list.
 */
@file:JvmName("AttributeHudPlacementKt")

package cn.velvatec.ui.hud

fun attributeHudPlacement(
    row: AttributeHudRow,
    configured: Map<String, AttributeHudPlacement>,
    legacyPosition: AttributeHudPosition = AttributeHudPosition.HEALTH,
    legacyOverhead: Boolean = true,
    legacyPins: List<String> = emptyList()
): AttributeHudPlacement {
    // The first location naming a known position sets the screen spot, and HEAD and PAGE set the
    // other flags independently, so ["HEAD"] gives HIDDEN with overhead on.
    row.displayLocations?.let { locations ->
        return AttributeHudPlacement(
            locations.firstNotNullOfOrNull { AttributeHudPosition.fromName(it) }
                ?: AttributeHudPosition.HIDDEN,
            locations.contains("HEAD"),
            locations.contains("PAGE")
        )
    }
    configured[row.id]?.let { return it }
    // 未单独配置时按旧版设置推导：有上限或被固定的属性才显示。
    val showOnScreen = row.maximum != null || row.id in legacyPins
    return AttributeHudPlacement(
        screen = if (showOnScreen) legacyPosition.normalized() else AttributeHudPosition.HIDDEN,
        overhead = showOnScreen && legacyOverhead,
        page = true
    )
}
