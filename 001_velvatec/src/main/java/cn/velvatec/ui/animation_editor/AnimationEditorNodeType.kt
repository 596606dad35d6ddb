/*
 * Three node types, each passing its label key to aeText whenever label is read.
 */
package cn.velvatec.ui.animation_editor

enum class AnimationEditorNodeType(
    private val labelKey: String,
) {
    NOTIFY("node_type.notify"),
    NOTIFY_STATE("node_type.notify_state"),
    SYNC_MARKER("node_type.sync_marker");

    val label: String
        get() = aeText(labelKey)
}
