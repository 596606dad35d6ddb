/*
 * Marks where a notify name comes from, and resolves each label through aeText on every read.
 */
package cn.velvatec.ui.animation_editor

internal enum class AnimationEditorNotifyNameSource(private val labelKey: String) {
    CURRENT_SKELETON("notify_source.current_skeleton"),
    COMPATIBLE_ASSET("notify_source.compatible_asset"),
    OTHER_ASSET("notify_source.other_asset");

    val label: String
        get() = aeText(labelKey)
}
