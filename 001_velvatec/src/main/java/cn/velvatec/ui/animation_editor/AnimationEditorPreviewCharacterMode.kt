/*
 * Enumerates preview character modes; each stores a private text key and exposes label, looked up
 * through aeText whenever read.
 */
package cn.velvatec.ui.animation_editor

enum class AnimationEditorPreviewCharacterMode(
    private val labelKey: String
) {
    PREVIEW("character.preview"),
    SOURCE_RAW("character.source_raw"),
    NON_RETARGETED("character.non_retargeted"),
    ADDITIVE_BASE("character.additive_base");

    val label: String
        get() = aeText(labelKey)
}
