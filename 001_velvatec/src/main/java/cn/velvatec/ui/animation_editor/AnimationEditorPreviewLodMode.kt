/*
 * Enumerates preview LOD choices, whose labels are looked up by key through aeText on each read.
 */
package cn.velvatec.ui.animation_editor

enum class AnimationEditorPreviewLodMode(
    private val labelKey: String
) {
    AUTO("lod.auto"),
    DEBUG("lod.debug"),
    LOD0("lod.0"),
    LOD1("lod.1"),
    LOD2("lod.2");

    val label: String
        get() = aeText(labelKey)
}
