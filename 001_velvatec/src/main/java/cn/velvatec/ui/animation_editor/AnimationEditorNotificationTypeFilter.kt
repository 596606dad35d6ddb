/*
 * Filters notifications by type: each constant accepts only the AnimationEditorNotificationType of
 * the same name. label is translated through aeText each time it is read.
 */
package cn.velvatec.ui.animation_editor

internal enum class AnimationEditorNotificationTypeFilter(private val labelKey: String) {
    WINDOW("filter.short.window"),
    MARKER("filter.short.marker");

    val label: String
        get() = aeText(labelKey)

    fun accepts(type: AnimationEditorNotificationType): Boolean {
        return when (this) {
            WINDOW -> type == AnimationEditorNotificationType.WINDOW
            MARKER -> type == AnimationEditorNotificationType.MARKER
        }
    }
}
