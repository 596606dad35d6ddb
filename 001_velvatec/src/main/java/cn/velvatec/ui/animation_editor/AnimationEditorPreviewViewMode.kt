package cn.velvatec.ui.animation_editor

/** How the preview draws the model; label comes from a localized key. */
enum class AnimationEditorPreviewViewMode(
    private val labelKey: String
) {
    LIT("view.lit");

    /**
     * Looked up on every read, so the label follows the current translation.
     */
    val label: String
        get() = aeText(labelKey)
}
