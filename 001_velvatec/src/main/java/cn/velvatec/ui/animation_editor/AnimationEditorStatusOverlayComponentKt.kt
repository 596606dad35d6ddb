/*
 * Picks a status border color by case-insensitive keyword. Failure words win first, then
 * unavailable or empty-state phrases such as a leading "no " or "select ". Anything else gets the
 * default color.
 */
@file:JvmName("AnimationEditorStatusOverlayComponentKt")

package cn.velvatec.ui.animation_editor

import java.util.Locale

internal fun animationEditorStatusBorderColor(message: String): Int {
    val lower = message.lowercase(Locale.ROOT)
    return when {
        "fail" in lower || "error" in lower || "invalid" in lower -> 0xFFC65A5A.toInt()
        "disabled" in lower || "unavailable" in lower || lower.startsWith("no ") ||
            lower.startsWith("only ") || lower.startsWith("select ") || lower.startsWith("nothing ") -> 0xFFC58A3A.toInt()
        else -> 0xFF3A3A3D.toInt()
    }
}
