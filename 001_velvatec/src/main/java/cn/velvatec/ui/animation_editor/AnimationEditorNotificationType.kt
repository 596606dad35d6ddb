/*
 * Two notification kinds, each with a one-letter symbol and a label translated each time it is
 * read.
 */
package cn.velvatec.ui.animation_editor

internal enum class AnimationEditorNotificationType(val symbol: String, private val labelKey: String) {
    WINDOW("W", "filter.short.window"),
    MARKER("M", "filter.short.marker");

    val label: String
        get() = aeText(labelKey)
}
