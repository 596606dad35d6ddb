/*
 * Lists the filter choices for the notify name list. Each choice's label is resolved through
 * aeText on every read rather than stored.
 */
package cn.velvatec.ui.animation_editor

internal enum class AnimationEditorNotifyNameFilter(private val labelKey: String) {
    ALL("notify_filter.all"),
    CURRENT_SKELETON("notify_filter.current_skeleton"),
    NOTIFIES("notify_filter.notifies"),
    SYNC_MARKERS("notify_filter.sync_markers"),
    COMPATIBLE_ASSETS("notify_filter.compatible_assets"),
    OTHER_ASSETS("notify_filter.other_assets");

    val label: String
        get() = aeText(labelKey)
}
