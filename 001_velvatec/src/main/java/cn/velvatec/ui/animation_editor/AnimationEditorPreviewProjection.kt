/*
 * Enumerates preview projections, one perspective view plus six directional views, each with a
 * private text key that aeText resolves whenever label is read.
 */
package cn.velvatec.ui.animation_editor

enum class AnimationEditorPreviewProjection(
    private val labelKey: String
) {
    PERSPECTIVE("preview_projection.perspective"),
    FRONT("preview_projection.front"),
    BACK("preview_projection.back"),
    LEFT("preview_projection.left"),
    RIGHT("preview_projection.right"),
    TOP("preview_projection.top"),
    BOTTOM("preview_projection.bottom");

    val label: String
        get() = aeText(labelKey)
}
