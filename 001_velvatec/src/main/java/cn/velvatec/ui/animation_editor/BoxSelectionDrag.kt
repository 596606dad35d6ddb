/*
 * Tracks one box drag: fixed start, mutable current point, mode, starting selection.
 */
package cn.velvatec.ui.animation_editor

import java.util.UUID

internal data class BoxSelectionDrag(
    val startX: Double,
    val startY: Double,
    var currentX: Double,
    var currentY: Double,
    val mode: BoxSelectionMode,
    val initialSelection: Set<UUID>,
)
