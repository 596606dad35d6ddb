/*
 * Filters notification library entries by their source: ALL accepts every source, while DEFAULT
 * and CUSTOM each accept only the matching source. label is translated through aeText each time it
 * is read.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.notifications.asset.NotificationLibrarySource

internal enum class AnimationEditorNotificationSourceFilter(private val labelKey: String) {
    ALL("filter.short.all"),
    DEFAULT("filter.short.default"),
    CUSTOM("filter.short.custom");

    val label: String
        get() = aeText(labelKey)

    fun accepts(source: NotificationLibrarySource): Boolean {
        return when (this) {
            ALL -> true
            DEFAULT -> source == NotificationLibrarySource.DEFAULT
            CUSTOM -> source == NotificationLibrarySource.CUSTOM
        }
    }
}
