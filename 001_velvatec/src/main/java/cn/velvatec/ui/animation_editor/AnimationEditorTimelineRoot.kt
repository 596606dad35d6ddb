/*
 * Lists five timeline root categories. Each label is looked up through aeText with its key on
 * every read rather than being stored.
 */
package cn.velvatec.ui.animation_editor

enum class AnimationEditorTimelineRoot(private val labelKey: String) {
    ANIMATION_SEGMENTS("timeline_root.animation_segments"),
    NOTIFIES("timeline_root.notifies"),
    CURVES("timeline_root.curves"),
    ADDITIVE_LAYER_TRACKS("timeline_root.additive_layer_tracks"),
    ATTRIBUTES("timeline_root.attributes");

    val label: String get() = aeText(labelKey)
}
