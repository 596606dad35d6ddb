package cn.velvatec.ui.animation_editor

/**
 * What the preview viewport draws; each flag is switched on and off on its own.
 */
enum class AnimationEditorPreviewShowFlag(
    private val labelKey: String
) {
    MESH("show_flag.mesh"),
    FLOOR("show_flag.floor"),
    GRID("show_flag.grid"),
    BONES("show_flag.bones"),
    NOTIFIES("show_flag.notifies"),
    ROOT_MOTION("show_flag.root_motion"),
    CURVES("show_flag.curves"),
    BOUNDS("show_flag.bounds");

    /**
     * Looked up on every read, so the label follows the current translation.
     */
    val label: String
        get() = aeText(labelKey)
}
