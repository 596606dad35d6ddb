/*
 * Pairs a clickable rectangle with its enabled flag, tooltip and callback.
 */
package cn.velvatec.ui.animation_editor

internal data class ButtonHit(
    val rect: Rect,
    val enabled: Boolean,
    val tooltip: String,
    val action: () -> Unit,
)
